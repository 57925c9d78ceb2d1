/*
 * Shows a full-screen help image decoded from the app's assets, with a back button that closes the
 * activity. The caller may pass a page type under HELP_PAGE_TYPE, which is stored and logged, but
 * the same image asset is decoded whatever its value.
 */
package jp.co.renvelor.papylessapps.help;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;

import app.game.rentaapps.R;

import java.io.IOException;
import java.io.InputStream;

public class HelpImageActivity extends Activity {
	
	private static final String TAG = HelpImageActivity.class.getSimpleName();
	public static final String HELP_PAGE_TYPE = "help_page_type";
	public static final String HELP_PAGE_TRANSPARENT = "help_page_transparent";
	public static final int HELP_PAGE_MAIN = 1;
	public static final int HELP_PAGE_SHELF = 2;
	public static final int HELP_PAGE_EDIT_SHELF = 3;
	private int page_type = HELP_PAGE_MAIN;
	private Button back_button;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        Intent intent = getIntent();
        // Without the extra, page_type falls back to HELP_PAGE_MAIN (1).
        this.page_type = intent.getIntExtra(HELP_PAGE_TYPE, HELP_PAGE_MAIN);
        Log.d(TAG, "Help:page_type=" + page_type);

        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_help);
       
        this.back_button = (Button) HelpImageActivity.this.findViewById(R.id.help_back_button);
        back_button.setOnClickListener(new HelpButtonClickListener());
        
        ImageView ivmain =  (ImageView) HelpImageActivity.this.findViewById(R.id.HelpImageVew);
        try {
			// If the asset cannot be opened, the IOException is caught and printed, the image view
			// stays empty, and the screen still opens with a working back button.
			InputStream istr = HelpImageActivity.this.getResources().getAssets().open("view_help.png");
			// decodeStream returns null for data it cannot decode, and setImageBitmap(null) just
			// leaves the view blank.
			Bitmap bmp = BitmapFactory.decodeStream(istr);
			ivmain.setImageBitmap(bmp);
			istr.close();
			
		} catch (IOException e) {
			e.printStackTrace();
		}
    }

    /**
     * Only the back button id is handled; clicks from any other view are ignored.
     */
    private class HelpButtonClickListener implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.help_back_button:
				HelpImageActivity.this.finish();
				break;
			}
		}
	}

}
