/*
 * Starts the local test server and MainActivity, then prints the toolbar subtitle, each tab's
 * text, and the titles of the headline rows currently laid out. It also draws the whole window
 * into a PNG. Native graphics mode and a fixed phone-sized screen qualifier give the picture real
 * pixels and a set size.
 */
package it.mic.rassegnastampalib;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.tabs.TabLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

import it.mic.rassegnastampalib.main.MainActivity;

/**
 * The start (README): runs the app in its host, prints what the screen shows and saves a picture
 * of it. Left out of the ordinary test run by its name.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
public class AppStart {
    @Test
    public void start() throws Exception {
        TestSupport.startServer();
        MainActivity activity = TestSupport.startMain();

        Toolbar toolbar = activity.findViewById(R.id.toolbar);
        System.out.println("Sottotitolo: " + toolbar.getSubtitle());
        TabLayout tabs = activity.findViewById(R.id.tabsTestate);
        for (int i = 0; i < tabs.getTabCount(); i++) {
            System.out.println("Testata: " + tabs.getTabAt(i).getText());
        }
        RecyclerView list = activity.findViewById(R.id.recyclerview_listatitoli);
        // Only rows the RecyclerView has attached are visited, so headlines off screen are not
        // printed.
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView title = list.getChildAt(i).findViewById(R.id.notizia_title_text);
            System.out.println("Titolo: " + title.getText());
        }

        View screen = activity.getWindow().getDecorView();
        // The bitmap takes the decor view's laid-out size. It is filled by the view's own draw
        // call and written at PNG quality 100 to target/schermata.png, relative to the test run's
        // working directory.
        Bitmap picture = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(picture));
        try (FileOutputStream out = new FileOutputStream("target/schermata.png")) {
            picture.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Schermata: target/schermata.png");
    }
}
