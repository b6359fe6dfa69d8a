/*
 * Holds one shop note as three strings, copied from a JSON object or set by callers. The date
 * stays as the text received, so any parsing or formatting of it is left to whoever reads
 * getNoteDate.
 */
package com.cyvefen.android.data;

import android.util.Log;

import java.io.Serializable;

import org.json.JSONObject;

/**
 * A shop note.
 */
public class NoteItem implements Serializable {

    private String noteId;
    private String content;
    private String noteDate;

    /**
     * Leaves every field null for callers that fill it in through the setters.
     */
    public NoteItem() {

    }

    /**
     * Keys are read in order and the first missing one stops parsing, so a reply that holds
     * only "note_id" still gives the id.
     */
    public NoteItem(JSONObject jsonObject) {
        try {
            setNoteId(jsonObject.getString("note_id"));
            setContent(jsonObject.getString("content"));
            // If "note_date" is the only missing key, the id and content are set and the date
            // stays null.
            setNoteDate(jsonObject.getString("note_date"));
        } catch(Exception e) {
            Log.e("Data Error", "Could not parse malformed JSON: \"" + jsonObject + "\"");
        }
    }

    public String getNoteId() {
        return noteId;
    }

    public void setNoteId(String noteId) {
        this.noteId = noteId;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public String getNoteDate() {
        return noteDate;
    }

    public void setNoteDate(String noteDate) {
        this.noteDate = noteDate;
    }
}
