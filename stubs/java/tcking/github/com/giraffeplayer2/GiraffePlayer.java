// Stand-in for GiraffePlayer (a video player, not served here): instead of playing the video
// itself it hands the Uri to the system as a view intent, so whatever player is installed opens it.
package tcking.github.com.giraffeplayer2;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

public class GiraffePlayer {
    private GiraffePlayer() {
    }

    public static void play(Context context, VideoInfo videoInfo) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(videoInfo.getUri(), "video/*");
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }
}
