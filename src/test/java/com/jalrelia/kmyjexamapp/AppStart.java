/*
 * Launches the app's launcher activity in Robolectric against a StubServer, prints the visible
 * views and saves the window as a PNG. It first opens a socket to port 8080: a connection means a
 * server is already listening there and it is used. Any failure instead starts a StubServer on a
 * free port. WebRoot and UploadDir point at the chosen port before the activity is built, so its
 * first requests go to that server.
 */
package com.jalrelia.kmyjexamapp;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.jalrelia.kmyjexamapp.util.OkHttpUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.net.Socket;

import stubserver.StubServer;

/**
 * The app's start on this machine (not a test: the suite does not run it). Run with
 * {@code mvn test -Dtest=AppStart}: uses the stand-in server on 127.0.0.1:8080 if one runs, else
 * starts one; launches the manifest's MAIN/LAUNCHER activity, prints what it shows and saves
 * a picture of it to target/start.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

    @Test
    public void start() throws Exception {
        int port = 8080;
        try (Socket ignored = new Socket("127.0.0.1", port)) {
            System.out.println("stand-in server already running on port " + port);
        } catch (Exception e) {
            port = StubServer.start("127.0.0.1", 0).getPort();
            System.out.println("stand-in server started on port " + port);
        }
        OkHttpUtil.WebRoot = "http://127.0.0.1:" + port + "/kmmc/";
        OkHttpUtil.UploadDir = "http://127.0.0.1:" + port + "/upload/";

        Context context = RuntimeEnvironment.getApplication();
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        @SuppressWarnings("unchecked")
        Class<? extends Activity> launcher =
                (Class<? extends Activity>) Class.forName(launch.getComponent().getClassName());
        // visible() attaches the window, which gives the decor view the size used for the bitmap
        // below.
        Activity activity = Robolectric.buildActivity(launcher, launch).setup().visible().get();
        System.out.println("Application: " + context.getClass().getName());
        System.out.println("Screen: " + launcher.getName());
        View root = activity.getWindow().getDecorView();
        print(root, "  ");

        // Native graphics mode makes draw produce real pixels. A zero width or height would make
        // createBitmap throw.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        new File("target").mkdirs();
        try (FileOutputStream out = new FileOutputStream("target/start.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("saved target/start.png");
    }

    private static void print(View view, String indent) {
        // A view that is not visible is skipped together with all its children.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        String id = view.getId() == View.NO_ID ? "" : view.getResources().getResourceEntryName(view.getId());
        String text = view instanceof TextView ? " \"" + ((TextView) view).getText() + "\"" : "";
        // Views with neither an id nor text are not printed, but their children are still visited
        // one indent level deeper.
        if (!id.isEmpty() || !text.isEmpty()) {
            System.out.println(indent + view.getClass().getSimpleName() + " " + id + text);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i), indent + "  ");
            }
        }
    }
}
