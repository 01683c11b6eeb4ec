// Stand-in for the platform framework's shared server logger.
package com.vci.base.common.log;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class ServerWithLog4j
{
    public static final Logger logger = LogManager.getLogger(ServerWithLog4j.class);
}
