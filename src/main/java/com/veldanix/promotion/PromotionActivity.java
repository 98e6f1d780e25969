/*
 * Shows a promotion image scaled to fit 90% of the display, centred and keeping its aspect ratio,
 * with close and confirm buttons at the image's bottom corners. The image path and target package
 * come from the intent extras that Promotion.show sets. Tapping the image or the confirm button
 * opens the store for that package and finishes; close or back finish with a fade-out.
 */
package com.veldanix.promotion;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.Display;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

public class PromotionActivity extends Activity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.promotion);
        final String tmpImagePath = getIntent().getStringExtra(Promotion.EXTRA_TMP_IMAGE_PATH);
        packageName = getIntent().getStringExtra(Promotion.EXTRA_PACKAGE_NAME);
        assert tmpImagePath != null && packageName != null; 

        ImageView imageView = findViewById(R.id.banner_image);
        Display display = getWindowManager().getDefaultDisplay();
        int displayWidth = display.getWidth();
        int displayHeight = display.getHeight();
        // The fitting box starts at 90% of each display dimension, e.g. a 1080x1920 display gives
        // 972x1728.
        int maxWidth = (int) (displayWidth * 0.9);
        int maxHeight = (int) (displayHeight * 0.9);

        Bitmap bmp = Utils.getBitmap(tmpImagePath);
        if (bmp != null) {
            imageView.setImageBitmap(bmp);
            // Fit the image into the available area, keeping its aspect ratio
            if (maxWidth * (float) bmp.getHeight() / bmp.getWidth() < maxHeight) {
                // Width-bound case: a 1000x500 image in a 972x1728 box gets height 972*500/1000 =
                // 486, so the box becomes 972x486.
                maxHeight = (int) (maxWidth * (float) bmp.getHeight() / bmp.getWidth());
            } else {
                // Height-bound case: the image is proportionally taller than the box, so its width
                // shrinks to match the full box height.
                maxWidth = (int) (maxHeight * (float) bmp.getWidth() / bmp.getHeight());
            }
            FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(maxWidth, maxHeight);
            lp.gravity = Gravity.TOP;
            // The margins centre the image, e.g. a 1080-wide display with a 972-wide image gives a
            // left margin of 54.
            lp.leftMargin = (displayWidth - maxWidth) / 2;
            lp.topMargin = (displayHeight - maxHeight) / 2;
            imageView.setLayoutParams(lp);
        }
        imageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                openStore();
            }
        });

        ImageView closeBtn = findViewById(R.id.closeBtn);
        // The buttons are one eighth of the fitted width, and the same margins pin them to the
        // image's bottom corners; if the bitmap did not load, the unscaled 90% box is used.
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(maxWidth / 8, maxWidth / 8);
        lp.gravity = Gravity.BOTTOM;
        lp.leftMargin = (displayWidth - maxWidth) / 2;
        lp.bottomMargin = (displayHeight - maxHeight) / 2;
        closeBtn.setLayoutParams(lp);
        closeBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                back();
            }
        });
        ImageView validateBtn = findViewById(R.id.validateBtn);
        lp = new FrameLayout.LayoutParams(maxWidth / 8, maxWidth / 8);
        lp.gravity = Gravity.BOTTOM | Gravity.RIGHT;
        lp.rightMargin = (displayWidth - maxWidth) / 2;
        lp.bottomMargin = (displayHeight - maxHeight) / 2;
        validateBtn.setLayoutParams(lp);
        validateBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                openStore();
            }
        });
        
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        overridePendingTransition(0, R.anim.fade_out);
    }

    private String packageName;

    private void back() {

        finish();
        // Called right after finish so that the exit uses the fade-out animation.
        overridePendingTransition(0, R.anim.fade_out);
    }

    private void openStore() {
        Utils.openStore(this, packageName);
        finish();
    }
}
