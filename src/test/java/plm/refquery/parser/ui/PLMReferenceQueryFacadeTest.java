/*
 * Runs the facade's query methods against one reference query server, started once for the whole
 * class, and checks how entries of the form path=id,id are split, sent to the server and mapped
 * back by position. Every test shares that server and its port, and the service reference found by
 * getRefServer is reused across facades.
 */
package plm.refquery.parser.ui;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.vci.corba.common.VCIError;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.net.ServerSocket;
import java.util.Arrays;

import org.junit.BeforeClass;
import org.junit.Test;

import plm.corba.refquery.RefPath;
import plm.corba.refquery.RefQueryServer;

public class PLMReferenceQueryFacadeTest
{
    /**
     * An id that appears twice in one entry, so the tests can check that a repeated id resolves at
     * each of its positions.
     */
    private static final String ROUTE = "57CBC8E1-16CC-C603-0BC1-425A782E7223";

    @BeforeClass
    public static void startServer() throws Exception
    {
        // Port 0 lets the system pick a free port. The socket is closed before the server starts,
        // so both the name service and the facade's lookup use that port.
        try (ServerSocket socket = new ServerSocket(0))
        {
            System.setProperty("org.omg.CORBA.ORBInitialPort", String.valueOf(socket.getLocalPort()));
        }
        RefQueryServer.start("stubs/refdata.txt");
    }

    /**
     * Keeps each position's resolved string in path order and drops its row.
     */
    private static String[] values(RefPath path)
    {
        return Arrays.stream(path.values).map(v -> v.value).toArray(String[]::new);
    }

    @Test
    public void mainRunsWithoutError()
    {
        PrintStream stderr = System.err;
        ByteArrayOutputStream err = new ByteArrayOutputStream();
        // The main method must write nothing to the error stream, so the stream is captured here
        // and put back before the check.
        System.setErr(new PrintStream(err));
        PLMReferenceQueryFacade.main(new String[0]);
        System.setErr(stderr);
        assertEquals("", err.toString());
    }

    @Test
    public void queryByTypeResolvesEachPosition() throws Exception
    {
        // Each entry below is a path followed by = and three ids, of which the first and last are
        // the same.
        String ids = "=" + ROUTE + ",R-20," + ROUTE;
        RefPath[] paths = new PLMReferenceQueryFacade().query(new String[] { "input.t_oid" + ids,
                "input.t_oid.name" + ids, "input.t_oid.usedbyppart.id" + ids }, "plantprocessroute");
        assertArrayEquals(new String[] { ROUTE, "R-20", ROUTE }, values(paths[0]));
        assertArrayEquals(new String[] { "Assembly-Route", "Paint-Route", "Assembly-Route" }, values(paths[1]));
        assertArrayEquals(new String[] { "GB-100", "SH-200", "GB-100" }, values(paths[2]));
        // toRefPath sends ROUTE only once, yet the repeat still comes back at its own position,
        // row 2.
        assertEquals(2, paths[2].values[2].row);
    }

    @Test
    public void queryByTypesResolvesOnlyThoseTypes() throws Exception
    {
        RefPath[] paths = new PLMReferenceQueryFacade().query(new String[] { "input.t_oid=R-20,G-10,P-100",
                "input.t_oid.name=R-20,G-10,P-100" }, new String[] { "plantprocessroute", "groupprocessroute" });
        // P-100 is of neither asked type, so its name resolves to an empty string rather than an
        // error.
        assertArrayEquals(new String[] { "Paint-Route", "Body-Group", "" }, values(paths[1]));
    }

    @Test
    public void queryWithoutTypeResolvesAnyType() throws Exception
    {
        RefPath[] paths = new PLMReferenceQueryFacade().query(new String[] { "input.t_oid=G-10,P-100",
                "input.t_oid.name=G-10,P-100" });
        assertArrayEquals(new String[] { "Body-Group", "Gearbox" }, values(paths[1]));
    }

    @Test
    public void toRefPathSendsEachIdOnceAndKeepsEveryRow() throws Exception
    {
        PLMReferenceQueryFacade facade = new PLMReferenceQueryFacade();
        RefPath[] forServer = facade.toRefPath(new String[] { "input.t_oid=A,B,A" }, "=", ",");
        assertArrayEquals(new String[] { "A", "B" }, values(forServer[0]));
        // The rows kept for mapping results back are held in the private field clientRefpaths,
        // which is read here by reflection. Renaming that field breaks this test.
        java.lang.reflect.Field kept = PLMReferenceQueryFacade.class.getDeclaredField("clientRefpaths");
        kept.setAccessible(true);
        RefPath clientPath = ((RefPath[]) kept.get(facade))[0];
        assertArrayEquals(new String[] { "A", "B", "A" }, values(clientPath));
        assertEquals(2, clientPath.values[2].row);
    }

    @Test
    public void getRefServerReusesTheServiceFound() throws Exception
    {
        // Two separate facades return the same service object, so the lookup result is shared
        // rather than held per instance.
        assertSame(new PLMReferenceQueryFacade().getRefServer(), new PLMReferenceQueryFacade().getRefServer());
    }

    @Test
    public void entryWithoutIdsAndUnknownIdResolveEmpty() throws Exception
    {
        RefPath[] paths = new PLMReferenceQueryFacade().query(new String[] { "input.t_oid=X-1",
                "input.t_oid.usedbyppart.name", "input.t_oid.name=X-1" }, "product");
        // An entry with no = keeps its path and gets no values, while the unknown id X-1 resolves
        // to an empty string.
        assertEquals("input.t_oid.usedbyppart.name", paths[1].path);
        assertEquals(0, paths[1].values.length);
        assertArrayEquals(new String[] { "" }, values(paths[2]));
    }

    @Test
    public void unknownTypeRaisesVCIError() throws Exception
    {
        try
        {
            new PLMReferenceQueryFacade().query(new String[] { "input.t_oid=P-100" }, "tooling");
            // Reached only if query returns instead of throwing; the error's first message must
            // name the unknown type.
            fail();
        }
        catch (VCIError e)
        {
            assertTrue(e.messages[0].contains("tooling"));
        }
    }
}
