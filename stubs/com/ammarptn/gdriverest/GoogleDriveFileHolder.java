// Stand-in for com.ammarptn.gdriverest.GoogleDriveFileHolder (gdriverest, not served here):
// the id and name of a Drive file or folder that CloudBackup found or made.
package com.ammarptn.gdriverest;

public class GoogleDriveFileHolder {

    private String id;
    private String name;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }
}
