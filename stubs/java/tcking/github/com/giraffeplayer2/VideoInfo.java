// Stand-in for GiraffePlayer's video description (a video player, not served here).
package tcking.github.com.giraffeplayer2;

import android.net.Uri;

public class VideoInfo {
    private final Uri uri;

    public VideoInfo(Uri uri) {
        this.uri = uri;
    }

    public Uri getUri() {
        return uri;
    }
}
