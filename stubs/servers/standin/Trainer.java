// Stands in for the voice-trainer service: the recording upload of TrainAudioController
// (https://open.trainer.example/api/train/uploadfile/wav), the uploaded audio it links back to,
// and the training page that VoiceTrainerImpl opens (https://www.trainer.example/trainh5/).
package standin;

import java.util.HashMap;
import java.util.Map;

import okhttp3.mockwebserver.MockResponse;

public final class Trainer extends Server {
    private final Map<String, byte[]> audio = new HashMap<>();
    private int nextAudio = 1;

    @Override
    MockResponse handle(Req r) {
        if (r.path.equals("/api/train/uploadfile/wav") && r.method.equals("POST")) {
            String appInfo = r.header("X-App-Info");
            if (empty(r.header("X-Token")) || appInfo == null || !appInfo.startsWith("appid=")) {
                return base("600101", "token or app info missing");
            }
            if (r.body.length == 0) {
                return base("600102", "empty audio");
            }
            String path = "/api/train/audio/" + (nextAudio++) + ".wav";
            audio.put(path, r.body);
            return json(base("000000", "success", url() + path));
        }
        if (audio.containsKey(r.path)) {
            return bytes(audio.get(r.path), "audio/wav");
        }
        if (r.path.startsWith("/trainh5/")) {
            return page(200, "Voice training", "<p>Read the sentences aloud; the app records and uploads them.</p>");
        }
        return null;
    }

    private static MockResponse base(String code, String desc) {
        return json(base(code, desc, null));
    }

    private static Map<String, Object> base(String code, String desc, String audioUrl) {
        return obj("base", obj("ret_code", code, "ret_desc", desc), "audio_url", audioUrl);
    }
}
