// Stand-in for the platform framework's checked exception: an error code with its message parameters.
package com.vci.base.ui.exception;

import java.util.Arrays;

public class VCIException extends Exception
{
    private final String code;

    public VCIException(String code, String[] params)
    {
        super(code + ": " + Arrays.toString(params));
        this.code = code;
    }

    public String getCode()
    {
        return code;
    }
}
