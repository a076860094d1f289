/*
 * Checks that RequestGetSongs decodes a body in the charset named by its Content-Type header, and
 * in UTF-8 when the header names none.
 */
package ie.dalmetix.ie.spin1038.android.webservice;

import static org.junit.Assert.assertEquals;

import com.android.volley.NetworkResponse;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import ie.dalmetix.ie.spin1038.android.models.Song;

import java.nio.charset.StandardCharsets;
import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class SpinRequestTest {

    private static final String BODY = "{\"items\":[{\"title\":\"Éire Skies\",\"artist\":\"Róisín Ní Bhriain\",\"startTime\":1}]}";

    @Test
    public void bodyIsDecodedInTheCharsetOfItsHeadersAndUtf8WithoutOne() {
        assertEquals("Éire Skies", parse(BODY.getBytes(StandardCharsets.UTF_8), "application/json").title);
        // "É" is one byte, 0xC9, in ISO-8859-1 but two bytes, 0xC3 0x89, in UTF-8. Decoding in the
        // wrong charset would therefore change the title.
        assertEquals("Éire Skies", parse(BODY.getBytes(StandardCharsets.ISO_8859_1), "application/json; charset=ISO-8859-1").title);
    }

    private static Song parse(byte[] body, String contentType) {
        NetworkResponse response = new NetworkResponse(200, body, Collections.singletonMap("Content-Type", contentType), false);
        // parseNetworkResponse is called directly, so no queue or listener is involved. result
        // holds the parsed song list.
        return new RequestGetSongs(null, null).parseNetworkResponse(response).result.get(0);
    }
}
