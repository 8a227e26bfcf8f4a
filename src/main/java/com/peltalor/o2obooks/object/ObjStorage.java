/*
 * Loads the stored storage figures (maximum, used, over-limit, last sync, percentage) from the
 * local database in its constructor and exposes them as strings. The setters change only this
 * object's fields; nothing here writes back to the database.
 */
package com.peltalor.o2obooks.object;

import com.peltalor.o2obooks.database.DatabaseHandler;
import com.peltalor.o2obooks.database.MstStorage;

import java.util.List;

public class ObjStorage {
    private String MaxStorage;
    private String SpaceUsed;
    private String Overlimit;
    private String LastSync;
    private String Percentage;

    private DatabaseHandler mDataBase =new DatabaseHandler();

    public ObjStorage() {
        List<MstStorage> dataStrage = mDataBase.getStorage();
        // Each row overwrites all five fields, so the last row wins. With an empty list the loop
        // never runs and every getter returns null, unlike the page classes, which fall back to
        // empty strings.
        for (MstStorage Storage : dataStrage) {
            MaxStorage = Storage.getMaxstorage();
            SpaceUsed = Storage.getSpaceused();
            Overlimit = Storage.getOverlimit();
            LastSync = Storage.getLastsync();
            Percentage = Storage.getPercentage();
        }
    }

    public String getMaxStorage() {
        return MaxStorage;
    }

    public void setMaxStorage(String maxstorage) {
        MaxStorage = maxstorage;
    }

    public String getSpaceUsed() {
        return SpaceUsed;
    }

    public void setSpaceUsed(String spaceUsed) {
        SpaceUsed = spaceUsed;
    }

    public String getOverlimit() {
        return Overlimit;
    }

    public void setOverlimit(String overlimit) {
        Overlimit = overlimit;
    }

    public String getLastSync() {
        return LastSync;
    }

    public void setLastSync(String lastSync) {
        LastSync = lastSync;
    }

    public String getPercentage() {
        return Percentage;
    }

    public void setPercentage(String percentage) {
        Percentage = percentage;
    }
}
