package com.w38s;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.widget.ListView;

import com.IniKonter.R;

import java.io.FileOutputStream;

import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;

/**
 * The app's start on its host here (README): the stub server, then MainActivity under Robolectric.
 * Prints the products it lists and writes its screen to target/main.png.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp extends StubTestCase {

    @Test
    public void start() throws Exception {
        var main = startMain();
        ListView list = main.findViewById(R.id.listView);
        for (int i = 0; i < list.getAdapter().getCount(); i++)
            System.out.println(list.getAdapter().getItem(i).toString().replace('\n', ' '));
        var screen = main.getWindow().getDecorView();
        var bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        try (var out = new FileOutputStream("target/main.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screen: target/main.png");
    }
}
