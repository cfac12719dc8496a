/*
 * Shows one image from the "image" extra full-screen in a zoomable view and lets the user download
 * it. Both display and download use the URL with "posts_mid" replaced by "posts"; for example,
 * ".../posts_mid/a.jpg" becomes ".../posts/a.jpg". Universal Image Loader fetches the bitmap with
 * memory and disk caching and hands it to SubsamplingScaleImageView, and the activity's progress
 * bar is hidden once loading completes.
 */
package grand.tneenvillege.activities;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.QueueProcessingType;

import com.davemorrissey.labs.subscaleview.SubsamplingScaleImageView;
import com.davemorrissey.labs.subscaleview.ImageSource;

import grand.tneenvillege.R;
import grand.tneenvillege.AppHelper;

import java.util.Locale;

public class ZoomedImage extends Activity {
    ProgressBar progressBar;
    /**
     * Holds the last bitmap the loader delivered.
     */
    Bitmap bitmap;
    public void downloadImage(String url){
        new AppHelper().downloadFile(ZoomedImage.this,url);
    }
    public void back(View view){
        finish();
    }
    public void download(View view){
        // Uses the same rewritten URL as the displayed image.
        downloadImage(getIntent().getStringExtra("image").replace("posts_mid","posts"));
    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.zoomed_image);
        if(Locale.getDefault().getLanguage().equals("ar")) {
            getWindow().getDecorView().setLayoutDirection(View.LAYOUT_DIRECTION_RTL);
        }else{
            getWindow().getDecorView().setLayoutDirection(View.LAYOUT_DIRECTION_LTR);
        }
        progressBar = (ProgressBar)findViewById(R.id.progressBar);
        final SubsamplingScaleImageView imageView = (SubsamplingScaleImageView)findViewById(R.id.imageView);
        ImageView backImage = (ImageView)findViewById(R.id.back);
        // In Arabic the back arrow is turned 180 degrees to suit the right-to-left layout.
        if(AppHelper.locale.equals("ar"))
            backImage.setRotation(180);
        DisplayImageOptions.Builder optionsBuilder = new DisplayImageOptions.Builder();
        // The logo is shown instead when the URL is empty or the load fails.
        optionsBuilder.showImageForEmptyUri(R.drawable.company_logo);
        optionsBuilder.showImageOnFail(R.drawable.company_logo);
        optionsBuilder.cacheInMemory(true);
        optionsBuilder.cacheOnDisk(true);
        DisplayImageOptions options = optionsBuilder.build();
        ImageLoaderConfiguration.Builder imageConfig = new ImageLoaderConfiguration.Builder(getApplicationContext());
        imageConfig.threadPriority(3);
        imageConfig.denyCacheImageMultipleSizesInMemory();
        imageConfig.diskCacheFileNameGenerator(new com.nostra13.universalimageloader.cache.disc.naming.Md5FileNameGenerator());
        imageConfig.tasksProcessingOrder(QueueProcessingType.LIFO);
        imageConfig.build();
        // The listener handles only success, putting the bitmap into the zoom view and hiding the
        // spinner.
        ImageLoader.getInstance().loadImage(getIntent().getStringExtra("image").replace("posts_mid","posts"), options, new com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener() {
            @Override
            public void onLoadingComplete(String imageUri, View view, Bitmap bitmap) {
                ZoomedImage.this.bitmap = bitmap;
                imageView.setImage(ImageSource.bitmap(bitmap));
                progressBar.setVisibility(View.GONE);
            }
        });
    }
}
