// Stand-in for the B500/B550 vendor reader SDK (and, later, the reader device).
package com.ralnenor;

public class SoftwareInfo {
    private final String mpiVersion;
    private final String osVersion;

    public SoftwareInfo(String mpiVersion, String osVersion) {
        this.mpiVersion = mpiVersion;
        this.osVersion = osVersion;
    }

    public String getMpiVersion() {
        return mpiVersion;
    }

    public String getOsVersion() {
        return osVersion;
    }

    @Override
    public String toString() {
        return "SoftwareInfo{mpiVersion=" + mpiVersion + ", osVersion=" + osVersion + "}";
    }
}
