/*
 * Tests UploadPolicy's limit and file checks and MediaUploadClient's chunked upload against
 * scripted server replies, with no network. policy() builds a policy from a base JSON with chosen
 * top-level keys replaced. upload() runs the client with a fake transport that records each
 * request's fields and answers with the next scripted reply, so a test can make the server
 * misbehave at any step.
 */
package com.qualetro.manager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MediaUploadRulesTest {
    /**
     * Lenient JSON with unquoted keys and single quotes, which org.json accepts. With 65536-byte
     * chunks, a 150000-byte upload splits into 65536, 65536 and 18928 bytes, three chunks; 1572864
     * bytes is 1.5 × 1048576, and the size message shows it as 1 MB.
     */
    private static final String POLICY = "{max_file_bytes: 1572864, max_batch_files: 3, chunk_bytes: 65536,"
            + " image_extensions: ['jpg', 'png'], video_extensions: ['mp4', 'mov'],"
            + " categories: [{key: 'produkte', image_max_dimension: 1200}]}";

    private static UploadPolicy policy(String changes) throws Exception {
        JSONObject raw = new JSONObject(POLICY);
        JSONObject patch = new JSONObject(changes);
        // Replaces whole top-level values only, so a patched categories list would take the place
        // of the base one.
        for (java.util.Iterator<String> keys = patch.keys(); keys.hasNext(); ) {
            String key = keys.next();
            raw.put(key, patch.get(key));
        }
        return new UploadPolicy(raw);
    }

    @Test
    public void policyChecksItsLimitsAndEachFile() throws Exception {
        // Each value lies just outside a round size: 65535 is under 64 KiB, 9437185 over 9 MiB, 11
        // files over ten, 0 bytes, and 1073741825 over 1 GiB. Each must make the constructor throw
        // IOException with this one message.
        for (String bad : new String[]{"{chunk_bytes: 65535}", "{chunk_bytes: 9437185}", "{max_batch_files: 11}",
                "{max_file_bytes: 0}", "{max_file_bytes: 1073741825}"}) {
            try {
                policy(bad);
                fail(bad);
            } catch (IOException expected) {
                assertEquals("Ungültige Upload-Vorgaben von Kartenwerk.", expected.getMessage());
            }
        }
        UploadPolicy policy = policy("{}");
        assertEquals("Der Dateiname ist zu lang oder leer.", policy.validate("", 10));
        // 252 characters plus .jpg is 256 characters and is refused. 100 ä plus .jpg is only 104
        // characters, even though it takes 204 UTF-8 bytes, and it passes.
        assertEquals("Der Dateiname ist zu lang oder leer.", policy.validate("a".repeat(252) + ".jpg", 10));
        assertNull(policy.validate("ä".repeat(100) + ".jpg", 10));
        String unsupported = "Dieses Format wird nicht unterstützt. Bitte ein unterstütztes Bild oder Video auswählen.";
        assertEquals(unsupported, policy.validate("notiz.txt", 10));
        // A name with no extension, or with an empty one after a trailing dot, counts as
        // unsupported, while the extension check ignores case.
        assertEquals(unsupported, policy.validate("foto", 10));
        assertEquals(unsupported, policy.validate("foto.", 10));
        assertNull(policy.validate("FOTO.JPG", 10));
        // A size of 0 is refused as empty, but -1 passes, so an unknown size is not checked at
        // this point.
        assertEquals("Die Datei ist leer.", policy.validate("foto.jpg", 0));
        assertNull(policy.validate("foto.jpg", -1));
        // The limit is inclusive: exactly 1572864 bytes passes, and one byte more fails.
        assertNull(policy.validate("clip.mp4", 1572864));
        assertEquals("Die Datei ist größer als 1 MB.", policy.validate("clip.mp4", 1572865));
        assertTrue(policy.isVideo("clip.MOV") && !policy.isVideo("foto.jpg"));
        assertEquals(1200, policy.imageLimit("produkte"));
        // A category missing from the policy gives 0.
        assertEquals(0, policy.imageLimit("backgrounds"));
    }

    /** Uploads a file declared as 150000 bytes (three chunks) from a stream of `bytes` against scripted replies; null on success, else the message. */
    private static String upload(int bytes, String category, List<Object> progress, Object... replies) throws Exception {
        List<Map<String, String>> sent = new ArrayList<>();
        MediaUploadClient client = new MediaUploadClient(new AuthSessionClient(), (fields, chunk, length, headers) -> {
            sent.add(fields);
            // Requests are numbered by how many were sent; one more request than replies runs past
            // the array and fails the test with an exception other than IOException.
            Object reply = replies[sent.size() - 1];
            if (reply instanceof IOException) throw (IOException) reply;
            String[] parts = ((String) reply).split(" ", 2);
            return new WorkspaceClient.Result(Integer.parseInt(parts[0]), parts[1], Collections.emptyMap());
        });
        try {
            client.upload(new ByteArrayInputStream(new byte[bytes]), "clip.mp4", 150000, "clip", category, policy("{}"),
                    (done, total, finalizing) -> progress.add(done + (finalizing ? "+" : "")));
            // Every scripted reply must have been used, and every request must carry the first
            // request's upload_id and a chunk_count of 3.
            assertEquals(sent.size(), replies.length);
            for (Map<String, String> fields : sent) {
                assertEquals(sent.get(0).get("upload_id"), fields.get("upload_id"));
                assertEquals("3", fields.get("chunk_count"));
            }
            return null;
        } catch (IOException refused) {
            return refused.getMessage();
        }
    }

    @Test
    public void chunkRepliesAreCheckedInOrder() throws Exception {
        String first = "200 {success: true, received_chunks: 1, complete: false}";
        String second = "200 {success: true, received_chunks: 2, complete: false}";
        List<Object> progress = new ArrayList<>();
        assertNull(upload(150000, "produkte", progress, first, second, "200 {success: true, complete: true, original_size: 150000, final_size: 9}"));
        // Trace: 65536 after chunk 1, 131072 after chunk 2, 131072+ when the last chunk is sent
        // with finalizing, and 150000 once the final reply confirms it.
        assertEquals(List.of("65536", "131072", "131072+", "150000"), progress);

        String order = "Die Upload-Reihenfolge wurde nicht bestätigt. Bitte die Bibliothek prüfen.";
        // A first reply claiming two chunks, or claiming completion after one, breaks the order,
        // and so does a last reply without complete.
        assertEquals(order, upload(150000, "produkte", progress, "200 {success: true, received_chunks: 2, complete: false}"));
        assertEquals(order, upload(150000, "produkte", progress, "200 {success: true, received_chunks: 1, complete: true}"));
        assertEquals(order, upload(150000, "produkte", progress, first, second, "200 {success: true, original_size: 150000, final_size: 9}"));
        String stored = "Die gespeicherte Datei wurde nicht vollständig bestätigt. Bitte die Bibliothek prüfen.";
        // Completion is only accepted when original_size equals the declared 150000 bytes and
        // final_size is not 0.
        assertEquals(stored, upload(150000, "produkte", progress, first, second, "200 {success: true, complete: true, original_size: 149999, final_size: 9}"));
        assertEquals(stored, upload(150000, "produkte", progress, first, second, "200 {success: true, complete: true, original_size: 150000, final_size: 0}"));

        // A success given as the string true, or an error status such as 507, surfaces the
        // server's message. A message containing HTML is replaced by a generic text, and a body
        // that is not JSON gets its own message.
        assertEquals("Zu groß.", upload(150000, "produkte", progress, "200 {success: 'true', message: 'Zu groß.'}"));
        assertEquals("Voll.", upload(150000, "produkte", progress, "507 {success: true, message: 'Voll.'}"));
        assertEquals("Der Upload wurde nicht abgeschlossen.", upload(150000, "produkte", progress, "500 {success: false, message: '<b>Fehler</b>'}"));
        assertEquals("Tavola hat den Upload nicht bestätigt. Bitte deine Medienbibliothek prüfen.", upload(150000, "produkte", progress, "200 <html>"));
        assertEquals("Die Anmeldung ist abgelaufen. Bitte erneut anmelden.", upload(150000, "produkte", progress, "401 {}"));
        // A transport failure leaves it unknown whether the chunk arrived, so the message asks for
        // a library refresh before the same file is uploaded again.
        assertEquals("Die Übertragung wurde nicht bestätigt. Bitte zuerst die Medienbibliothek aktualisieren, bevor du dieselbe Datei erneut hochlädst.",
                upload(150000, "produkte", progress, new IOException("reset")));

        // The stream is one byte shorter or longer than the declared 150000 bytes; the two
        // acknowledged chunks show this is caught while reading the last chunk.
        assertEquals("Die Datei ist kürzer als angegeben. Bitte neu auswählen.", upload(149999, "produkte", progress, first, second));
        assertEquals("Die Dateigröße hat sich geändert. Bitte neu auswählen.", upload(150001, "produkte", progress, first, second));
        // menu is not a category in the policy, so the upload is refused with no replies scripted,
        // meaning before any request is sent.
        assertEquals("Ungültige Upload-Auswahl.", upload(150000, "menu", progress));
    }
}
