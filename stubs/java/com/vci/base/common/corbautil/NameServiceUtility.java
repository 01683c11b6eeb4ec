// Stand-in for the platform framework's name service helper: finds objects in the CORBA name
// service at org.omg.CORBA.ORBInitialHost and org.omg.CORBA.ORBInitialPort.
package com.vci.base.common.corbautil;

import java.util.Properties;

import org.omg.CORBA.ORB;
import org.omg.CORBA.UserException;
import org.omg.CosNaming.NamingContextExt;
import org.omg.CosNaming.NamingContextExtHelper;

public class NameServiceUtility
{
    private final Properties props = new Properties();
    private ORB orb;
    private NamingContextExt nameContext;

    public NameServiceUtility(boolean flag)
    {
    }

    public void InitORBEnv()
    {
        System.setProperty("org.glassfish.gmbal.no.multipleUpperBoundsException", "true");
        props.put("org.omg.CORBA.ORBInitialHost", System.getProperty("org.omg.CORBA.ORBInitialHost", "localhost"));
        props.put("org.omg.CORBA.ORBInitialPort", System.getProperty("org.omg.CORBA.ORBInitialPort", "1050"));
    }

    public void InitORB()
    {
        orb = ORB.init(new String[0], props);
    }

    public void InitNameContext() throws UserException
    {
        nameContext = NamingContextExtHelper.narrow(orb.resolve_initial_references("NameService"));
    }

    public org.omg.CORBA.Object getObjectByName(String name) throws UserException
    {
        return nameContext.resolve_str(name);
    }
}
