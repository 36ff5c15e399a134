/*
 * Hosts the WhatsApp status browser: two tabs, "Whatsapp" and "Business Whatsapp", each backed by
 * a PageAdapter page in a ViewPager. Storage permission is requested on first open, and the
 * activity restarts itself once it is granted. A tutorial overlay (TuImage) shows until it is
 * dismissed, and dismissal is persisted in TinyDB under the key "ok". onResume points
 * Common.APP_DIR at an SVD2020 folder in external storage. nightOn and nightOff dim the window and
 * toggle a night overlay.
 */
package com.taldatia.instadownloader.all.videodownloader.WAStatus;

import android.Manifest;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.text.TextUtils;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.appbar.MaterialToolbar;
import com.google.android.material.tabs.TabLayout;
import com.taldatia.instadownloader.all.videodownloader.Helping.TinyDB;
import com.taldatia.instadownloader.all.videodownloader.R;
import com.taldatia.instadownloader.all.videodownloader.WAStatus.Adapter.PageAdapter;
import com.taldatia.instadownloader.all.videodownloader.WAStatus.Utils.Common;

import java.io.File;

public class MainActivityWA extends AppCompatActivity  {

    private ViewPager viewPager;
    private static final int REQUEST_PERMISSIONS = 1234;
    /**
     * Read comes first, because onRequestPermissionsResult judges the whole request by
     * grantResults[0].
     */
    private static final String[] PERMISSIONS = {Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE};



    private long back_pressed;
    RelativeLayout NightMoodLayout;
    ImageView Back;
    ImageView TuWhatsApp;
    RelativeLayout TuImage;

    TinyDB tinyDB;
    @Override
    protected void onCreate(Bundle savedInstanceState) {


        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main_wa);


        MaterialToolbar materialToolbar=findViewById(R.id.toolbarMainActivity);
        TabLayout tabLayout=findViewById(R.id.tabLayout);
        viewPager=findViewById(R.id.viewPager);
        setSupportActionBar(materialToolbar);

        tinyDB = new TinyDB(this);

        TuImage = findViewById(R.id.TuImage);
        NightMoodLayout = findViewById(R.id.NightMoodLayout);
        Back = findViewById(R.id.TuBack);
        TuWhatsApp = findViewById(R.id.TuWhatsApp);

        // Only read access is checked, but both permissions are requested together.
        if (ContextCompat.checkSelfPermission(
                this, Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {

            ActivityCompat.requestPermissions(this, PERMISSIONS, REQUEST_PERMISSIONS);
        }


       TuWhatsApp.setOnClickListener(new View.OnClickListener() {
           @Override
           public void onClick(View v) {

               try
               {
                   tinyDB.putString("ok","ok");
                   // getLaunchIntentForPackage returns null when WhatsApp is absent, so
                   // startActivity throws and the catch shows the toast. The tutorial is marked
                   // seen either way.
                   Intent whatsapp = getPackageManager().getLaunchIntentForPackage("com.whatsapp");
                   startActivity(whatsapp);
               }
              catch(Exception e)
              {
                  Toast.makeText(MainActivityWA.this, "WhatsApp is not installed", Toast.LENGTH_SHORT).show();
              }
           }
       });




        // An empty "ok" value means the tutorial was never dismissed, so the overlay is shown.
        // Both the Back button and the WhatsApp button store "ok" to suppress it later.
        if(TextUtils.equals(tinyDB.getString("ok"),"")){
            TuImage.setVisibility(View.VISIBLE);
        }

        Back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                TuImage.setVisibility(View.GONE);
                tinyDB.putString("ok","ok");
            }
        });





        tabLayout.addTab(tabLayout.newTab().setText("Whatsapp"));
        tabLayout.addTab(tabLayout.newTab().setText("Business Whatsapp"));

        // Tabs must be added before this line, because the adapter's page count is taken from
        // getTabCount(), which is 2 here.
        final PageAdapter adapter=new PageAdapter(getSupportFragmentManager(),tabLayout.getTabCount());
        viewPager.setAdapter(adapter);
        // Paired with the tab listener below to keep both in step: swiping moves the tab
        // indicator, and tapping a tab moves the pager.
        viewPager.addOnPageChangeListener(new TabLayout.TabLayoutOnPageChangeListener(tabLayout));
        tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                viewPager.setCurrentItem(tab.getPosition());
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {

            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {

            }
        });


    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == REQUEST_PERMISSIONS) {
            // On grant, the activity finishes and relaunches itself, so its tabs are rebuilt with
            // storage access.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                finish();
                startActivity(new Intent(MainActivityWA.this, MainActivityWA.class));
            } else {
                AlertDialog alertDialog = new AlertDialog.Builder(MainActivityWA.this)
                        .setTitle("Allow Permission")
                        .setMessage("Need Storage Access for downloading Whatsapp Status.")
                        .setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {


                                // The platform requestPermissions method needs API 23, so on older
                                // devices OK only closes the dialog.
                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                                    requestPermissions(PERMISSIONS, REQUEST_PERMISSIONS);

                                }


                            }
                        }).setNegativeButton("No", null).show();

                // Buttons are recoloured after show(), because AlertDialog creates its buttons
                // only when it is shown.
                alertDialog.getButton(DialogInterface.BUTTON_NEGATIVE).setTextColor(Color.BLACK);
                alertDialog.getButton(DialogInterface.BUTTON_POSITIVE).setTextColor(Color.BLACK);
                }
        }
        }

    @Override
    protected void onResume() {

        super.onResume();

        // Reassigned on every resume, so the folder path follows the current external storage
        // directory.
        Common.APP_DIR = new File(Environment.getExternalStorageDirectory() + "/SVD2020").getAbsolutePath();

    }



    @Override
    public void onBackPressed() {


        // Back first closes a visible tutorial overlay and records it as seen; only a second press
        // leaves the activity.
        if(TuImage.getVisibility() == View.VISIBLE ){


            TuImage.setVisibility(View.GONE);
            tinyDB.putString("ok","ok");
        }
        else{

        super.onBackPressed();
        }
    }




    public void nightOn()
    {
        WindowManager.LayoutParams layoutParams = getWindow().getAttributes();
        // 0.05 overrides the system brightness for this window only, at about 5% of full.
        layoutParams.screenBrightness = 0.05f;
        getWindow().setAttributes(layoutParams);
        NightMoodLayout.setVisibility(View.VISIBLE);
    }

    public void nightOff()
    {

        NightMoodLayout.setVisibility(View.GONE);

    }


}
