/*
 * Turns reference strings of the form path=id1,id2 into RefPath requests, sends them to a remote
 * reference query service found through a CORBA name service, and maps the answers back onto the
 * caller's original rows. Each query overload first calls toRefPath, which keeps a per-row client
 * copy in clientRefpaths and returns a copy without duplicate ids for the server. After the server
 * call, copy rewrites the client copy's values from the returned paths, and that client array is
 * what the caller gets back. The service stub is looked up once and then shared by all instances
 * through a static field.
 */
package plm.refquery.parser.ui;

import com.vci.base.common.corbautil.NameServiceUtility;
import com.vci.base.common.log.ServerWithLog4j;
import com.vci.base.ui.exception.VCIException;
import com.vci.corba.common.VCIError;

import java.util.ArrayList;
import java.util.List;

import plm.corba.refquery.RefPath;
import plm.corba.refquery.RefQueryService;
import plm.corba.refquery.RefQueryServiceHelper;
import plm.corba.refquery.RefValue;

public class PLMReferenceQueryFacade
{
    /**
     * Shared by every instance and set only after a successful lookup, so a failed lookup is tried
     * again on the next call.
     */
    private static RefQueryService refService = null;
    /**
     * Per-row copy of the last request built by toRefPath, with duplicates kept; copy overwrites
     * its values in place and query returns it, so each call replaces the previous result.
     */
    private RefPath[] clientRefpaths = null;
    /**
     * Both split and idSplit are regular expressions for String.split. For example,
     * "input.t_oid=X,Y,X" with "=" and "," gives a client path with values X, Y, X at rows 0, 1,
     * 2, and a server path with X at row 0 and Y at row 1. Where an id is not repeated, the same
     * RefValue object sits in both arrays.
     */
    public RefPath[] toRefPath(String[] referenceDatas, String split,
            String idSplit)
    {
        RefPath[] referencePaths = new RefPath[referenceDatas.length];
        RefPath[] referencePathsForCorba = new RefPath[referenceDatas.length];
        for (int i = referenceDatas.length - 1; i >= 0; i--)
        {
            String referenceData = referenceDatas[i];
            String[] pathAndIds = referenceData.split(split);
            RefPath referencePath = new RefPath();
            RefPath referencePathForCorba = new RefPath();
            referencePath.path = pathAndIds[0];
            referencePathForCorba.path = pathAndIds[0];
            // An entry without the separator keeps only its path, with no values.
            referencePath.values = referencePathForCorba.values = new RefValue[0];
            if (pathAndIds != null && pathAndIds.length > 1)
            {
                String[] ids = pathAndIds[1].split(idSplit);
                RefValue[] values = new RefValue[ids.length];
                // the copy sent to the server carries each id only once
                List<RefValue> valuesForCorba = new ArrayList<>();
                for (int m = 0; m < ids.length; m++)
                {
                    RefValue value = new RefValue();
                    value.row = m;
                    value.value = ids[m];
                    values[m] = value;
                    // Duplicates are found by comparing value strings in a linear scan; the first
                    // occurrence is kept with its original row number.
                    if (!isContained(valuesForCorba, ids[m]))
                    {
                        valuesForCorba.add(value);
                    }
                }
                referencePathForCorba.values = valuesForCorba.toArray(new RefValue[valuesForCorba.size()]);
                referencePath.values = values;
            }
            referencePaths[i] = referencePath;
            referencePathsForCorba[i] = referencePathForCorba;
        }
        // Must happen before copy runs, because copy reads this field.
        this.clientRefpaths = referencePaths;
        return referencePathsForCorba;
    }

    /**
     * Null entries in the list are skipped.
     */
    private boolean isContained(List<RefValue> values, String id)
    {
        for (RefValue v : values)
        {
            if ((v != null) && (v.value.equals(id)))
            {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns the first index whose path matches, or 0 when none does, so an unmatched path falls
     * back to the first returned path.
     */
    private int knowPathIndex(String path, RefPath[] returnPaths)
    {
        int dbIndex = 0;
        for (int i = 0; i < returnPaths.length; i++)
        {
            if (returnPaths[i].path.equals(path))
            {
                dbIndex = i;
                break;
            }
        }
        return dbIndex;
    }

    /**
     * Returns the first index whose value matches, or 0 when none does, so an unmatched id takes
     * the first result.
     */
    private int knowValueIndex(String oid, RefValue[] dbvalues)
    {
        int dbIndex = 0;
        for (int i = 0; i < dbvalues.length; i++)
        {
            if (dbvalues[i].value.equals(oid))
            {
                dbIndex = i;
                break;
            }
        }
        return dbIndex;
    }

    /**
     * Replaces each client value with the server result found at the
     * position of the same id in the root path's result values.
     */
    private void copy(RefPath[] returnPaths)
    {
        for (int m = 0; m < this.clientRefpaths.length; m++)
        {
            RefValue[] values = this.clientRefpaths[m].values;
            String path = this.clientRefpaths[m].path;

            // The root is the first two dot segments, so "input.t_oid.usedbyppart.name" gives
            // "input.t_oid". A path without a dot throws ArrayIndexOutOfBoundsException here.
            String[] rootpaths = path.split("\\.");
            String root = rootpaths[0] + "." + rootpaths[1];
            int dbIndex = knowPathIndex(path, returnPaths);
            int dbrootIndex = knowPathIndex(root, returnPaths);
            RefValue[] dbvalues = returnPaths[dbIndex].values;
            RefValue[] rootdbvalues = returnPaths[dbrootIndex].values;
            // Positions come from the root path because the server got the list without
            // duplicates. With client ids X, Y, X and root values X, Y, the third row finds X at
            // index 0 and takes dbvalues[0]. This relies on each path's results lining up with its
            // root's.
            for (int n = 0; n < values.length; n++)
            {
                String oid = values[n].value;
                int valueindex = knowValueIndex(oid, rootdbvalues);
                values[n].value = dbvalues[valueindex].value;
            }
        }
    }

    public RefPath[] query(String[] references, String toType) throws VCIException, VCIError
    {
        RefQueryService server = getRefServer();
        RefPath[] referencePaths = toRefPath(references, "=", ",");
        // The server receives the paths without duplicate ids, and copy maps its answer back onto
        // every client row.
        RefPath[] returnPaths = server.getRefResults(referencePaths, toType);
        copy(returnPaths);
        return this.clientRefpaths;
    }

    public RefPath[] query(String[] references, String[] toTypes) throws VCIException, VCIError
    {
        RefQueryService server = getRefServer();
        RefPath[] referencePaths = toRefPath(references, "=", ",");
        RefPath[] returnPaths = server.getRefTypesResults(referencePaths, toTypes);
        copy(returnPaths);
        return this.clientRefpaths;
    }

    public RefPath[] query(String[] references) throws VCIException, VCIError
    {
        RefQueryService server = getRefServer();
        RefPath[] referencePaths = toRefPath(references, "=", ",");
        // Only the remote call is timed; the result is printed and logged at debug level after
        // copy.
        long from = System.currentTimeMillis();
        RefPath[] returnPaths = server.getRefQueryResults(referencePaths);
        long to = System.currentTimeMillis();
        copy(returnPaths);
        System.out.println("time cost: " + (to - from) + " ms");
        ServerWithLog4j.logger.debug("time cost: " + (to - from) + " ms");
        return this.clientRefpaths;
    }

    /**
     * Runs a single-type query against the live service with sample paths and discards the result.
     */
    public static void main(String[] args)
    {
        String referenceOids = "A5374FB0-9A14-C053-580E-0E8C36A42DA7,DBA8483C-4DA7-90ED-2DA7-00DC27E19B09,8D86B310-B128-1DDE-03E7-937251F55E7A,BB481B13-F2DE-A1E9-ADB7-4014522CA9FC,FEEEED35-FD6E-E0CC-2059-A4B5A422CFE8,3B471AF4-07C7-85BA-5C36-494DCE759F7B";
        String[] referenceDatas = { 
                                   "input.t_oid=57CBC8E1-16CC-C603-0BC1-425A782E7223", 
                                   "input.t_oid.usedbyppart=57CBC8E1-16CC-C603-0BC1-425A782E7223",
                                   "input.t_oid.abcdef=57CBC8E1-16CC-C603-0BC1-425A782E7223",
                                   "input.t_oid.usedbyppart.id=57CBC8E1-16CC-C603-0BC1-425A782E7223",
                                   "input.t_oid.usedbyppart.name=57CBC8E1-16CC-C603-0BC1-425A782E7223" };
        String[] types =
        { "groupprocessroute", "groupprocessroute", "product" };
        String type = "plantprocessroute";
        PLMReferenceQueryFacade facade = new PLMReferenceQueryFacade();
        try
        {
            facade.query(referenceDatas, type);
            System.out.println();
        }
        catch (VCIException e)
        {
            e.printStackTrace();
        }
        catch (VCIError e)
        {
            e.printStackTrace();
        }
    }

    public RefQueryService getRefServer()
            throws VCIException
    {
        // Reuses the stub cached by an earlier successful lookup.
        if (refService != null)
        {
            return refService;
        }
        try
        {
            // The ORB environment, the ORB and the naming context are set up in this order before
            // the name lookup.
            NameServiceUtility nsu = new NameServiceUtility(false);
            nsu.InitORBEnv();
            nsu.InitORB();
            nsu.InitNameContext();
            // Changes the JVM-wide user.timezone property as a side effect of the first lookup.
            System.setProperty("user.timezone", "GMT+8");
            return refService = RefQueryServiceHelper.narrow(nsu.getObjectByName("refQueryService"));
        }
        catch (Exception e)
        {
            ServerWithLog4j.logger.error(e.getMessage(), e);
            // Any lookup failure is logged with its stack trace and thrown again as a VCIException
            // with code "1" that carries the original message.
            throw new VCIException("1", new String[]
            { e.getMessage() });
        }
    }
}
