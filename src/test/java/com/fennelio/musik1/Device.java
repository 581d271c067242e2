package com.fennelio.musik1;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.MediaMetadataRetriever;
import android.os.Looper;
import android.widget.Toolbar;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.lang.reflect.Method;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

/**
 * The part of Android that Robolectric leaves out, done for the start and the tests: started intents reach their
 * services, bound services are connected, and the media decoder knows the app's MP3 files (their length and tags).
 */
final class Device {
    /** Where the SHOUTcast stand-in keeps the files it serves. */
    static final File SERVER_FILES = new File("stubs/shoutcast/files");

    final Application app = RuntimeEnvironment.getApplication();
    final Map<Class<?>, Service> services = new HashMap<>();
    private int startId;

    Device() {
        DataSource.setFileDescriptorTransform((fd, offset) -> {
            String key = "fd:" + System.identityHashCode(fd) + "@" + offset;
            try (FileInputStream in = new FileInputStream(fd)) {
                ByteBuffer bytes = ByteBuffer.allocate((int) Math.min(in.getChannel().size() - offset, 1 << 20));
                in.getChannel().read(bytes, offset);
                decode(DataSource.toDataSource(key), bytes.array());
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
            return key;
        });
        File[] files = SERVER_FILES.listFiles();
        for (File file : files != null ? files : new File[0]) {
            try {
                decode(DataSource.toDataSource("http://localhost:8000/files/" + file.getName()), Files.readAllBytes(file.toPath()));
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
        }
        // A live stream has no length and plays until it is stopped: no end of track, only an event far away
        ShadowMediaPlayer.MediaInfo live = new ShadowMediaPlayer.MediaInfo(-1, 0);
        live.events.clear();
        live.scheduleEventAtOffset(Integer.MAX_VALUE, (player, shadow) -> { });
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("http://localhost:8000/"), live);
        // The screens bind the playback service alone
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class),
                service(AudioService.class).onBind(null));
    }

    @SuppressWarnings("unchecked")
    <T extends Service> T service(Class<T> type) {
        return (T) services.computeIfAbsent(type, t -> Robolectric.buildService((Class<T>) t).create().get());
    }

    /** Starts the screen as the launcher does and lets it settle. */
    <T extends Activity> ActivityController<T> launch(Class<T> screen) {
        ActivityController<T> controller = Robolectric.buildActivity(screen).setup();
        settle();
        return controller;
    }

    /** Hands each broadcast of these actions that the app sends from now on to the listener. */
    void hear(Consumer<Intent> listener, String... actions) {
        IntentFilter filter = new IntentFilter();
        for (String action : actions) {
            filter.addAction(action);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                listener.accept(intent);
            }
        }, filter);
    }

    /** Picks an item of the screen's options menu, which its toolbar holds, and lets the app settle. */
    void pick(Activity screen, int id) {
        screen.onOptionsItemSelected(((Toolbar) screen.findViewById(R.id.toolbar)).getMenu().findItem(id));
        settle();
    }

    /** Runs the main thread's work and hands each started intent to its service, until nothing is left. */
    void settle() {
        Intent intent;
        do {
            shadowOf(Looper.getMainLooper()).idle();
            intent = shadowOf(app).getNextStartedService();
            if (intent != null) {
                start(intent);
            }
        } while (intent != null);
    }

    /** Settles until the condition holds, giving background work up to ten seconds. */
    void await(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10000;
        settle();
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
            settle();
        }
    }

    private void start(Intent intent) {
        try {
            Service service = service(Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class));
            if (service instanceof IntentService) {
                Method handle = IntentService.class.getDeclaredMethod("onHandleIntent", Intent.class);
                handle.setAccessible(true);
                handle.invoke(service, intent);
            } else {
                service.onStartCommand(intent, 0, ++startId);
            }
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Tells the media player and the metadata reader what the decoder finds in these MP3 bytes. */
    static void decode(DataSource source, byte[] mp3) {
        int at = 0;
        if (mp3.length > 10 && mp3[0] == 'I' && mp3[1] == 'D' && mp3[2] == '3') {
            int end = 10 + syncsafe(mp3, 6);
            for (int frame = 10; frame + 10 < end && mp3[frame] != 0; ) {
                String id = new String(mp3, frame, 4, StandardCharsets.ISO_8859_1);
                int size = mp3[3] == 4 ? syncsafe(mp3, frame + 4) : ByteBuffer.wrap(mp3, frame + 4, 4).getInt();
                int key = tagKey(id);
                if (key != -1) {
                    // Text encoding 0 is Latin-1, 1 UTF-16 with a BOM, 2 UTF-16BE, 3 UTF-8
                    byte encoding = mp3[frame + 10];
                    String text = new String(mp3, frame + 11, size - 1, encoding == 0 ? StandardCharsets.ISO_8859_1
                            : encoding == 3 ? StandardCharsets.UTF_8 : StandardCharsets.UTF_16).replace("\0", "");
                    ShadowMediaMetadataRetriever.addMetadata(source, key, text);
                }
                frame += 10 + size;
            }
            at = end;
        }
        // Count the MPEG audio frames: 1152 samples each (MPEG-1) or 576 (MPEG-2)
        int[] rates1 = {0, 32, 40, 48, 56, 64, 80, 96, 112, 128, 160, 192, 224, 256, 320};
        int[] rates2 = {0, 8, 16, 24, 32, 40, 48, 56, 64, 80, 96, 112, 128, 144, 160};
        int[] samples1 = {44100, 48000, 32000};
        double seconds = 0;
        while (at + 4 <= mp3.length && (mp3[at] & 0xFF) == 0xFF && (mp3[at + 1] & 0xE0) == 0xE0) {
            boolean mpeg1 = (mp3[at + 1] & 0x08) != 0;
            int rateIndex = (mp3[at + 2] >> 4) & 0x0F;
            int sampleIndex = (mp3[at + 2] >> 2) & 0x03;
            if (rateIndex == 0 || rateIndex == 15 || sampleIndex == 3) {
                break;
            }
            int bitrate = (mpeg1 ? rates1 : rates2)[rateIndex] * 1000;
            int sampleRate = samples1[sampleIndex] / (mpeg1 ? 1 : 2);
            int padding = (mp3[at + 2] >> 1) & 1;
            at += (mpeg1 ? 144 : 72) * bitrate / sampleRate + padding;
            seconds += (mpeg1 ? 1152.0 : 576.0) / sampleRate;
        }
        ShadowMediaPlayer.addMediaInfo(source, new ShadowMediaPlayer.MediaInfo((int) (seconds * 1000), 0));
    }

    private static int syncsafe(byte[] bytes, int at) {
        return (bytes[at] & 0x7F) << 21 | (bytes[at + 1] & 0x7F) << 14 | (bytes[at + 2] & 0x7F) << 7 | (bytes[at + 3] & 0x7F);
    }

    private static int tagKey(String frameId) {
        switch (frameId) {
            case "TIT2":
                return MediaMetadataRetriever.METADATA_KEY_TITLE;
            case "TPE1":
                return MediaMetadataRetriever.METADATA_KEY_ARTIST;
            case "TALB":
                return MediaMetadataRetriever.METADATA_KEY_ALBUM;
            case "TYER":
            case "TDRC":
                return MediaMetadataRetriever.METADATA_KEY_YEAR;
            default:
                return -1;
        }
    }
}
