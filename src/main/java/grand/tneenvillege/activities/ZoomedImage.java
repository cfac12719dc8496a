package grand.tneenvillege.activities;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;

import b.e.a.b.c_2;
import b.e.a.b.d_2;
import b.e.a.b.e_2;
import b.e.a.b.j.g;

import com.davemorrissey.labs.subscaleview.SubsamplingScaleImageView;
import com.davemorrissey.labs.subscaleview.ImageSource;

import grand.tneenvillege.R;
import grand.tneenvillege.AppHelper;

import java.util.Locale;

public class ZoomedImage extends Activity {
    ProgressBar progressBar;
    Bitmap bitmap;
    public void downloadImage(String url){
        new AppHelper().downloadFile(ZoomedImage.this,url);
    }
    public void back(View view){
        finish();
    }
    public void download(View view){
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
        if(AppHelper.locale.equals("ar"))
            backImage.setRotation(180);
        c_2.b_2 optionsBuilder = new c_2.b_2();
        optionsBuilder.a(R.drawable.company_logo);
        optionsBuilder.b(R.drawable.company_logo);
        optionsBuilder.a(true);
        optionsBuilder.b(true);
        c_2 loadingImages = optionsBuilder.a();
        e_2.b_2 imageConfig = new e_2.b_2(getApplicationContext());
        imageConfig.a(3);
        imageConfig.b();
        imageConfig.a(new b.e.a.a.a.c.c_2());
        imageConfig.a(g.LIFO);
        imageConfig.a();
        d_2.b().a(getIntent().getStringExtra("image").replace("posts_mid","posts"), loadingImages, new b.e.a.b.o.c_2() {
            @Override
            public void a(String imageUri, View view, Bitmap bitmap) {
                ZoomedImage.this.bitmap = bitmap;
                imageView.setImage(ImageSource.a(bitmap));
                progressBar.setVisibility(View.GONE);
            }
        });
    }
}
