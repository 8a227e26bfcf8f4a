/*
 * Loads one hash entry by ID from the local database into an ID string and a content string at
 * construction; an unknown ID leaves both empty, and setters change only this copy.
 */
package com.peltalor.o2obooks.object;

import com.peltalor.o2obooks.database.DatabaseHandler;
import com.peltalor.o2obooks.database.MstHash;

import java.util.List;

public class ObjHash {
    private DatabaseHandler mDataBase = new DatabaseHandler();
    private String HashId, HashContent;

    public ObjHash(String HashID) {
        List<MstHash> dataHash = mDataBase.getHash(HashID);
        // If several rows share the ID, the last one iterated supplies both values.
        if (dataHash.size() > 0) {
            for (MstHash mHash: dataHash) {
            this.HashId         = mHash.gethashid();
            this.HashContent    = mHash.gethashcontent();
            } } else {
                this.HashId         = "";
                this.HashContent    = "";
        }
    }

    public String getHashId() {
        return HashId;
    }

    public void setHashId(String hashId) {
        HashId = hashId;
    }

    public String getHashContent() {
        return HashContent;
    }

    public void setHashContent(String hashContent) {
        HashContent = hashContent;
    }
}
