package com.veldevel.ocp.obsdk.accessor;

public interface InfoAccessor {

    /** The SCN of a point in time given as "yyyy-MM-dd HH:mm:ss[.SSSSSS]" in the tenant's time zone. */
    Long timeStampToScn(String timestamp);
}
