/*
 * Carries a status message, an estimate value and a mode string, and says whether the mode marks
 * the service as operating.
 */
package com.velvano.entity;

public class Status
{
    protected String message;
    protected Long estimate;
    protected String mode;

    public String getMessage()
    {
        return this.message;
    }

    public void setMessage(String message)
    {
        this.message = message;
    }

    public Long getEstimate()
    {
        return this.estimate;
    }

    public void setEstimate(Long estimate)
    {
        this.estimate = estimate;
    }

    public String getMode()
    {
        return this.mode;
    }

    public void setMode(String mode)
    {
        this.mode = mode;
    }

    public boolean inOperation()
    {
        // Matches regardless of case, so "inoperation" and "INOPERATION" both count as operating.
        return mode.equalsIgnoreCase("InOperation");
    }
}
