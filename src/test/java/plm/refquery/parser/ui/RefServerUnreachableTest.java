/*
 * Checks that getRefServer fails with a VCIException of code 1 when nothing answers on the name
 * service port, which is a free port found and then closed.
 */
package plm.refquery.parser.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.vci.base.ui.exception.VCIException;

import java.net.ServerSocket;

import org.junit.Test;

/** Runs in a JVM of its own (Surefire's reuseForks is false): the service reference is static. */
public class RefServerUnreachableTest
{
    @Test
    public void getRefServerWithoutNameServiceThrowsCodeOne() throws Exception
    {
        try (ServerSocket socket = new ServerSocket(0))
        {
            System.setProperty("org.omg.CORBA.ORBInitialPort", String.valueOf(socket.getLocalPort()));
        }
        // Short ORB connect timeouts make the failed lookup end quickly.
        System.setProperty("com.sun.corba.ee.transport.ORBTCPConnectTimeouts", "100:500:100:500");
        try
        {
            new PLMReferenceQueryFacade().getRefServer();
            fail();
        }
        catch (VCIException e)
        {
            assertEquals("1", e.getCode());
        }
    }
}
