// Stand-in for the platform's reference query server, with a transient name service on the port set
// by org.omg.CORBA.ORBInitialPort (default 1050); it answers from the objects of a data file.
package plm.corba.refquery;

import com.sun.corba.ee.impl.naming.cosnaming.TransientNameService;
import com.vci.corba.common.VCIError;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import org.omg.CORBA.ORB;
import org.omg.CosNaming.NamingContextExt;
import org.omg.CosNaming.NamingContextExtHelper;

public class RefQueryServer extends _RefQueryServiceImplBase
{
    private final Map<String, String> types = new HashMap<>();
    private final Map<String, Map<String, String>> attributes = new HashMap<>();

    public RefQueryServer(String dataFile) throws IOException
    {
        for (String line : Files.readAllLines(Paths.get(dataFile)))
        {
            String[] words = line.trim().split("\\s+");
            if (words[0].isEmpty() || words[0].startsWith("#"))
            {
                continue;
            }
            Map<String, String> object = new HashMap<>();
            for (int i = 2; i < words.length; i++)
            {
                String[] pair = words[i].split("=", 2);
                object.put(pair[0], pair[1]);
            }
            types.put(words[1], words[0]);
            attributes.put(words[1], object);
        }
    }

    public RefPath[] getRefResults(RefPath[] paths, String toType) throws VCIError
    {
        return resolve(paths, Arrays.asList(toType));
    }

    public RefPath[] getRefTypesResults(RefPath[] paths, String[] toTypes) throws VCIError
    {
        return resolve(paths, Arrays.asList(toTypes));
    }

    public RefPath[] getRefQueryResults(RefPath[] paths) throws VCIError
    {
        return resolve(paths, types.values());
    }

    // "input.t_oid" is the id itself; each further segment reads that attribute of the object whose
    // t_oid is the current value, the first only among objects of the asked types.
    private RefPath[] resolve(RefPath[] paths, Collection<String> toTypes) throws VCIError
    {
        for (String type : toTypes)
        {
            if (!types.containsValue(type))
            {
                throw new VCIError("unknownType", new String[] { "no object of type " + type });
            }
        }
        RefPath[] results = new RefPath[paths.length];
        for (int p = 0; p < paths.length; p++)
        {
            String[] segments = paths[p].path.split("\\.");
            RefValue[] values = new RefValue[paths[p].values.length];
            for (int v = 0; v < values.length; v++)
            {
                String value = paths[p].values[v].value;
                for (int s = 2; s < segments.length; s++)
                {
                    Map<String, String> object = attributes.get(value);
                    boolean found = object != null && (s > 2 || toTypes.contains(types.get(value)));
                    value = found ? object.getOrDefault(segments[s], "") : "";
                }
                values[v] = new RefValue(paths[p].values[v].row, value);
            }
            results[p] = new RefPath(paths[p].path, values);
        }
        return results;
    }

    /** Starts the name service and binds a server over dataFile in it; returns the server's ORB. */
    public static ORB start(String dataFile) throws Exception
    {
        System.setProperty("org.glassfish.gmbal.no.multipleUpperBoundsException", "true");
        Properties props = new Properties();
        props.put("com.sun.corba.ee.POA.ORBPersistentServerPort", System.getProperty("org.omg.CORBA.ORBInitialPort", "1050"));
        ORB orb = ORB.init(new String[0], props);
        NamingContextExt names = NamingContextExtHelper.narrow(
                new TransientNameService((com.sun.corba.ee.spi.orb.ORB) orb).initialNamingContext());
        RefQueryServer server = new RefQueryServer(dataFile);
        orb.connect(server);
        names.rebind(names.to_name("refQueryService"), server);
        return orb;
    }

    public static void main(String[] args) throws Exception
    {
        start("stubs/refdata.txt").run();
    }
}
