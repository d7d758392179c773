/*
 * Shows the About screen and handles two taps: one opens the app-store details page for this
 * package, the other builds a share helper once and then calls its addCustomPlatforms.
 */
package com.veltanex.qieyoustore.ui.activity;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Toast;

import com.veltanex.qieyoustore.BaseActivity;
import com.veltanex.qieyoustore.R;
import com.veltanex.qieyoustore.utils.MyShareUtils;

/**
 * 关于
 *
 */
public class Tab3SubAboutUsActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.tab_3_sub_about_us_activity);
        initActionBarTitle("关于悠行");
        initActionBarBackBtn();
    }

    public void onClick(View v) {

        switch (v.getId()) {

            case R.id.linear_btn_comment:
                Intent intent = new Intent(Intent.ACTION_VIEW);
                // The URI is built from getPackageName(), so it matches whatever package this
                // build runs as; startActivity throws when no app can handle it, and the catch
                // turns that into a toast.
                intent.setData(Uri.parse("market://details?id=" + getPackageName()));
                try {
                    startActivity(intent);
                } catch (Exception e) {
                    Toast.makeText(getBaseContext(), "未找到可以评分的应用", Toast.LENGTH_SHORT).show();
                    e.printStackTrace();
                }
                break;

            case R.id.linear_btn_share:
                // The helper and its share text are set up on the first share tap only; later taps
                // reuse it and just call addCustomPlatforms again.
                if (myShareUtils == null) {
                    myShareUtils = new MyShareUtils(this);
                    myShareUtils.setShareContent("悠行旅行，带你玩透每座城！",
                            "一群会玩的人，一种有态度的旅行；一个志趣相投的Ta，一起背包上路",
                            "http://m.travelapp.example/help/download", R.drawable.veltanex_icon, "", "");
                }
                myShareUtils.addCustomPlatforms();
                break;

            default:
                break;
        }
    }

    private MyShareUtils myShareUtils;

}
