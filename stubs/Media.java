/*
 * Stand-in backend: the media library (capabilities, media list, upload_media_chunk.php,
 * media_open, media_delete, media_stream).
 */
import org.json.JSONArray;

final class Media {
    /** The media items of all accounts: {id, account_id, source, title, mime, category, bytes, path, revision}. */
    static JSONArray items = new JSONArray();

    static void register() {
    }

    /** The stored bytes of an uploaded or seeded media file (source media, photo or video), or null. */
    static byte[] bytes(String source, int id) {
        return null;
    }
}
