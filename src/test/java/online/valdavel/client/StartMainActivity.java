/*
 * Renders the app's first screen against a locally started GameServer and saves it as an image,
 * without asserting anything.
 */
package online.valdavel.client;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.file.Path;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import stubs.GameServer;

/**
 * The start here: MainActivity in Robolectric, its host here, against the game-server stand-in
 * from stubs/ (port from -Dport, 8080 by default), its first screen saved to target/start.png.
 * Run by `mvn test -Dtest=StartMainActivity`; the test suite leaves it out.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w640dp-h360dp-land")
public class StartMainActivity {
    @Test
    public void start() throws Exception {
        // Static files are served from the working directory. A port that is already taken makes
        // the constructor throw.
        GameServer server = new GameServer(Integer.getInteger("port", 8080), Path.of("."));
        // This takes effect only if ServerConfig has not been initialised earlier in this JVM,
        // because its list is parsed once.
        System.setProperty(ServerConfig.SERVERS_PROPERTY, "Stand-in=" + server.url());
        try {
            Activity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
            View screen = activity.getWindow().getDecorView();
            // setup has already laid out the decor view at the size given by the qualifiers, 640
            // by 360 dp in landscape, and NATIVE graphics mode makes draw produce real pixels.
            Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
            screen.draw(new Canvas(bitmap));
            // FileOutputStream does not create the target folder, so it must already exist.
            try (OutputStream out = new FileOutputStream("target/start.png")) {
                // PNG is lossless, so the quality value 100 is ignored.
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("MainActivity started against " + server.url() + "; screen saved to target/start.png");
        } finally {
            server.stop();
        }
    }
}
