/*
 * Loads the hash entry for a book from the local database at construction and keeps its ID and
 * content as strings; the accessor names differ from the field names but read and write the same
 * two fields.
 */
package com.peltalor.o2obooks.object;

import com.peltalor.o2obooks.database.DatabaseHandler;
import com.peltalor.o2obooks.database.MstHashBook;

import java.util.List;

public class ObjHashBook {
    private DatabaseHandler mDataBase = new DatabaseHandler();
    private String HashId, HashContent;

    public ObjHashBook(String BookID) {
        List<MstHashBook> dataHash = mDataBase.getHashBook(BookID);
        // A miss yields empty strings in both fields; multiple rows leave the last row's values.
        if (dataHash.size() > 0) {
            for (MstHashBook mHash: dataHash) {
                this.HashId         = mHash.gethashbookid();
                this.HashContent    = mHash.gethashbookcontent();
            } } else {
            this.HashId         = "";
            this.HashContent    = "";
        }
    }

    public String getHashBookId() {
        return HashId;
    }

    public void setHashBookId(String hashId) {
        HashId = hashId;
    }

    public String getHashBookContent() {
        return HashContent;
    }

    public void setHashBookContent(String hashContent) {
        HashContent = hashContent;
    }
}
