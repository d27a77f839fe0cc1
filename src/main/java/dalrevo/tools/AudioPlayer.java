package dalrevo.tools;

import android.content.Context;
import android.media.MediaPlayer;
import android.net.Uri;

import com.dalritra.android.me.im.Session;
import com.dalritra.android.me.im.SessionMessage;

import java.io.File;

/**
 * Plays a voice message's file, one at a time, and tells the session when it starts and ends.
 * Starting another message, or stop(), ends the one playing.
 */
public class AudioPlayer {
	private final Context context;
	private final Session session;
	private MediaPlayer player;
	private SessionMessage playing;

	public AudioPlayer(Context context, Session session) {
		this.context = context;
		this.session = session;
	}

	public void play(final SessionMessage message) {
		stop();
		MediaPlayer p = MediaPlayer.create(context, Uri.fromFile(new File(message.getFilePath())));
		if (p == null) {
			session.onPlayEnd(message);
			return;
		}
		p.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
			public void onCompletion(MediaPlayer mp) {
				stop();
			}
		});
		player = p;
		playing = message;
		session.onPlayStart(message);
		p.start();
	}

	public void stop() {
		MediaPlayer p = player;
		SessionMessage m = playing;
		player = null;
		playing = null;
		if (p != null) {
			p.release();
			session.onPlayEnd(m);
		}
	}
}
