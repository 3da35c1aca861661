/*
 * Base song record shared by every search source: it holds identity, text metadata, remote and
 * local locations, download status and progress, and lets each subclass name its source through
 * getSource(). Source constants are numbered at class load, and getSourceName and getSource
 * translate them to and from the strings stored under "sourceName" in JSON. Subclasses add their
 * own fields and rebuild the same JSON keys in their toJson overrides; equality lives in the
 * subclasses while hashCode here returns the id.
 */
package com.pelnotra.prodownload.model;

import android.database.Cursor;
import android.text.TextUtils;

import com.pelnotra.prodownload.R;
import com.pelnotra.prodownload.utils.Utils;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class SongEntity {
    public static final int TYPE_REMOTE = 0;
    public static final int TYPE_LOCAL = 1;

    /**
     * Values for mStatus; STATUS_UNKNOWN is what constructors without a status argument use.
     */
    public static final int STATUS_UNKNOWN = -1;
    public static final int STATUS_DOWNLOADING = 1;
    public static final int STATUS_DOWNLOADED = 2;
    public static final int STATUS_ARCHIVED = 3;
    public static final int STATUS_ERROR = 4;

    /**
     * Declared before the SOURCE_ constants because static initializers run in source order; it
     * must already be -1 when the first newSourceIndex() call runs.
     */
    private static int mSourceCount = -1;

    /**
     * Each call hands out the next index: SOURCE_UNKONOWN gets -1, SOURCE_GOEAR 0, and so on to
     * SOURCE_GROOVE 9, leaving mSourceCount at 10. Inserting or reordering a line shifts every
     * later value.
     */
    public static final int SOURCE_UNKONOWN = newSourceIndex();
    public static final int SOURCE_GOEAR = newSourceIndex();
    public static final int SOURCE_GOEAR_JSON = newSourceIndex();
    public static final int SOURCE_PLEER_JSON = newSourceIndex();
    public static final int SOURCE_IYYN_JSON = newSourceIndex();
    public static final int SOURCE_JAMENDO_JSON = newSourceIndex();
    public static final int SOURCE_KOGOU_JSON = newSourceIndex();
    public static final int SOURCE_OLIMPZ = newSourceIndex();
    public static final int SOURCE_POISK = newSourceIndex();
    public static final int SOURCE_EMP3WORLD = newSourceIndex();
    public static final int SOURCE_GROOVE = newSourceIndex();
    

    /**
     * Resolved once when the class loads, and used by getArtist() and getAlbum() when the stored
     * value is null or empty.
     */
    protected static String UNKNOWN_ARTIST = Utils.getString(R.string.unknown_artist);
    protected static String UNKNOWN_ALBUM = Utils.getString(R.string.unknown_album);

    protected int mId;
    protected int mType;

    protected String mTitle;
    protected String mArtist;
    protected String mAlbum;

    protected String mRemoteId;
    protected String mStreamUrl;
    protected String mThumbnail;
    protected String mLocalPath;

    protected int mStatus;
    /**
     * No constructor sets it, so it starts at 0, and toJson does not write it.
     */
    protected int mProgress;
    protected long mAndroidId;

    /**
     * Returns 10 once all constants exist: the number of known sources, not counting
     * SOURCE_UNKONOWN.
     */
    public static int getSourceCount() {
        return mSourceCount;
    }

    private static int newSourceIndex() {
        int index = mSourceCount;
        ++mSourceCount;
        return index;
    }

    /**
     * Any value not matched, including SOURCE_UNKONOWN, yields "unknown", which getSource(String)
     * maps back to SOURCE_UNKONOWN; for each named constant the two methods invert each other,
     * e.g. SOURCE_OLIMPZ to "olimpz" and back.
     */
    public static String getSourceName(int source) {
        return source == SOURCE_GOEAR ? "goear" :
               source == SOURCE_GOEAR ? "goear" :
               source == SOURCE_GOEAR_JSON ? "goear_json" :
               source == SOURCE_PLEER_JSON ? "pleer_json" :
               source == SOURCE_IYYN_JSON ? "iyyn" :
               source == SOURCE_JAMENDO_JSON ? "jamendo" :
               source == SOURCE_KOGOU_JSON ? "kogou" :
               source == SOURCE_OLIMPZ ? "olimpz" :
               source == SOURCE_POISK ? "poisk" :
               source == SOURCE_EMP3WORLD ? "emp3world" :
               source == SOURCE_GROOVE ? "grooveshark" :
               "unknown";
    }

    /**
     * Matching is exact and case-sensitive, so "Poisk" gives SOURCE_UNKONOWN; a null name throws
     * NullPointerException from name.equals.
     */
    public static int getSource(String name) {
        return name.equals("goear") ? SOURCE_GOEAR :
               name.equals("goear") ? SOURCE_GOEAR :
               name.equals("goear_json") ? SOURCE_GOEAR_JSON :
               name.equals("pleer_json") ? SOURCE_PLEER_JSON :
               name.equals("iyyn") ? SOURCE_IYYN_JSON :
               name.equals("jamendo") ? SOURCE_JAMENDO_JSON :
               name.equals("kogou") ? SOURCE_KOGOU_JSON :
               name.equals("olimpz") ? SOURCE_OLIMPZ :
               name.equals("poisk") ? SOURCE_POISK :
               name.equals("emp3world") ? SOURCE_EMP3WORLD :
               name.equals("grooveshark") ? SOURCE_GROOVE :
               SOURCE_UNKONOWN;
    }

    public SongEntity(int id, int type, String title, String artist, String album, String remoteId,
                      String streamUrl, String thumbnail, String localPath, int status) {
        mId = id;
        mType = type;
        mTitle = title;
        mArtist = artist;
        mAlbum = album;
        mRemoteId = remoteId;
        mStreamUrl = streamUrl;
        mThumbnail = thumbnail;
        mLocalPath = localPath;
        mStatus = status;
        // Every constructor path passes through here, so the Android id starts at -1; the JSON
        // constructor overwrites it afterward.
        mAndroidId = -1;
    }

    public SongEntity(int type,
    		String title, String artist, String album,
            String remoteId, String streamUrl, String thumbnail,
            String localPath) {
        // New entries get id -1 and STATUS_UNKNOWN.
        this(-1, type, title, artist, album, remoteId, streamUrl, thumbnail, localPath, STATUS_UNKNOWN);
    }

    /**
     * Columns are read by position 0 to 8: id, title, artist, album, remoteId, streamUrl,
     * thumbnail, localPath, status. Type is always TYPE_LOCAL, and the Android id stays -1.
     */
    public SongEntity(Cursor cursor) {
        this(cursor.getInt(0), TYPE_LOCAL,
                cursor.getString(1), cursor.getString(2), cursor.getString(3),
                cursor.getString(4), cursor.getString(5), cursor.getString(6),
                cursor.getString(7),
                cursor.getInt(8));
    }

    /**
     * Missing keys become 0 for numbers and "" for strings, so an absent id reads as 0, not -1.
     * Type is forced to TYPE_LOCAL, and "sourceName" is not read.
     */
    public SongEntity(JSONObject json) {
        this(json.optInt("id"), TYPE_LOCAL,
        		json.optString("title"), json.optString("artist"), json.optString("album"),
                json.optString("remoteId"), json.optString("streamUrl"), json.optString("thumbnail"), json.optString("localPath"),
                json.optInt("status"));
        // Must follow this(...), which has just set the Android id to -1.
        setAndroidId(json.optLong("androidId"));
    }

    public abstract int getSource();

    /**
     * Writes the raw fields, so an empty artist or album is stored empty rather than as the
     * placeholder; type and progress are left out, and reading the object back forces TYPE_LOCAL.
     */
    public JSONObject toJson() throws JSONException {
        JSONObject out = new JSONObject();
        out.put("id", mId);
        out.put("title", mTitle);
        out.put("artist", mArtist);
        out.put("album", mAlbum);
        out.put("remoteId", mRemoteId);
        out.put("streamUrl", mStreamUrl);
        out.put("thumbnail", mThumbnail);
        out.put("localPath", mLocalPath);
        out.put("status", mStatus);
        out.put("androidId", mAndroidId);
        out.put("sourceName", SongEntity.getSourceName(getSource()));
        return out;
    }

    public int getId() {
        return mId;
    }

    public void setId(int id) {
        mId = id;
    }

    public int getType() {
        return mType;
    }

    public void setType(int type) {
        mType = type;
    }

    public String getTitle() {
        return mTitle;
    }

    public void setTitle(String title) {
        mTitle = title;
    }

    public String getArtist() {
        // Null and empty both fall back to UNKNOWN_ARTIST; setArtist stores the raw value.
        return !TextUtils.isEmpty(mArtist) ? mArtist : UNKNOWN_ARTIST;
    }

    public void setArtist(String artist) {
        mArtist = artist;
    }

    public String getAlbum() {
        return !TextUtils.isEmpty(mAlbum) ? mAlbum : UNKNOWN_ALBUM;
    }

    public void setAlbum(String album) {
        mAlbum = album;
    }

    public String getRemoteId() {
        return mRemoteId;
    }

    public void setRemoteId(String remoteId) {
        mRemoteId = remoteId;
    }

    public String getStreamUrl() {
        return mStreamUrl;
    }

    public void setStreamUrl(String streamUrl) {
        mStreamUrl = streamUrl;
    }

    public String getThumbnail() {
        return mThumbnail;
    }

    public void setThumbnail(String thumbnail) {
        mThumbnail = thumbnail;
    }

    public String getLocalPath() {
        return mLocalPath;
    }

    public void setLocalPath(String localPath) {
        mLocalPath = localPath;
    }

    public int getStatus() {
        return mStatus;
    }

    public void setStatus(int status) {
        mStatus = status;
    }

    public int getProgress() {
        return mProgress;
    }

    public void setProgress(int progress) {
        mProgress = progress;
    }

    public long getAndroidId() {
        return mAndroidId;
    }

    public void setAndroidId(long androidId) {
        mAndroidId = androidId;
    }

    public boolean hasStreamUrl() {
        // False for both null and "", e.g. a JSON entry without "streamUrl" reads back as "" and
        // counts as having none.
        return !TextUtils.isEmpty(mStreamUrl);
    }

    @Override
    public int hashCode() {
        // Uses only the id, which matches the subclasses' equals methods; entities that still
        // carry the default id -1 all share one hash value.
        return mId;
    }

}
