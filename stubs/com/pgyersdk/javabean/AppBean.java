// Stand-in for the Pgyer app-update SDK's AppBean (not served by any registry): the newer version
// that the update record names.
package com.pgyersdk.javabean;

public class AppBean {
    private String downloadURL;

    public String getDownloadURL() {
        return downloadURL;
    }

    public void setDownloadURL(String downloadURL) {
        this.downloadURL = downloadURL;
    }
}
