/*
 * Shows the category screen of the bottom tab bar: five image buttons each open List with a fixed
 * type from 1 to 5, and the shared tab layouts switch between the app's main screens through
 * Common. While alive, it listens through ExitReceiver for the broadcast action named by
 * R.string.exitFilter; the receiver is registered in onCreate and unregistered in onDestroy.
 * onResume and onPause each make the matching MobclickAgent call.
 */
package com.renrevan.dayday;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import com.umeng.analytics.MobclickAgent;

public class Channel extends Activity
{
    /**
     * The five bottom tabs, passed to Common.setMenuListener in the same order as their target
     * activities.
     */
    LinearLayout home, channel, search, fav, more;
    ImageButton ib_tv, ib_movie, ib_carton, ib_variety, ib_mv;
    ExitReceiver exitReceiver;
    Common common;

    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.channel);
        // Must run after setContentView, since init looks up the views of R.layout.channel.
        init(this);
        LinearLayout layout=(LinearLayout)findViewById(R.id.ad);
        Common.LoadAd(this, layout);
        exitReceiver = new ExitReceiver(this);
        IntentFilter filter = new IntentFilter();
        filter.addAction(getString(R.string.exitFilter));
        // Paired with unregisterReceiver in onDestroy, which throws if this registration never
        // happened.
        registerReceiver(exitReceiver, filter);

    }

    private void init(Context context)
    {
        common = new Common(context);
        home = (LinearLayout) findViewById(R.id.home);
        channel = (LinearLayout) findViewById(R.id.channel);
        search = (LinearLayout) findViewById(R.id.search);
        fav = (LinearLayout) findViewById(R.id.fav);
        more = (LinearLayout) findViewById(R.id.more);
        ib_tv = (ImageButton) findViewById(R.id.ib_tv);
        ib_movie = (ImageButton) findViewById(R.id.ib_movie);
        ib_carton = (ImageButton) findViewById(R.id.ib_carton);
        ib_variety = (ImageButton) findViewById(R.id.ib_variety);
        ib_mv=(ImageButton) findViewById(R.id.ib_mv);
        ib_tv.setOnClickListener(new ChannelLis(1));
        ib_movie.setOnClickListener(new ChannelLis(2));
        ib_carton.setOnClickListener(new ChannelLis(3));
        ib_variety.setOnClickListener(new ChannelLis(4));
        ib_mv.setOnClickListener(new ChannelLis(5));
        // Layouts and classes are listed in matching order, so home goes with Main, channel with
        // Channel, and so on; this screen's own tab is included.
        common.setMenuListener(new LinearLayout[]{home, channel, search, fav, more}, new Class[]{Main.class, Channel.class, Search.class, Fav.class, More.class});
        channel.setBackgroundResource(R.drawable.menu_selected);
    }

    /**
     * One listener per button, holding the value List receives as its "type" extra; 5 belongs to
     * ib_mv.
     */
    class ChannelLis implements View.OnClickListener
    {
        int type;

        ChannelLis(int type)
        {
            this.type = type;
        }

        @Override
        public void onClick(View v)
        {
            Intent intent = new Intent();
            intent.setClass(Channel.this, List.class);
            intent.putExtra("type", type);
            intent.addFlags(Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY);
            startActivity(intent);

        }
    }

    public boolean onKeyDown(int keyCode, KeyEvent event)
    {

        if (keyCode == KeyEvent.KEYCODE_BACK)
        {

            // Back is handed to common.backKey and consumed, so the Back key never runs the
            // default finish of this activity.
            common.backKey();
            return true;//屏蔽Back键
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        // Item ids 0 and 1 are the cases handled in onOptionsItemSelected; the third argument only
        // sets display order.
        menu.add(0, 0, 0, "设置").setIcon(android.R.drawable.ic_menu_preferences);
        menu.add(0, 1, 4, "下载管理").setIcon(android.R.drawable.ic_menu_save);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // Any other id falls through to the superclass call without starting an activity.
        switch (item.getItemId())
        {
            case 0:
                Intent intent = new Intent(this, Setting.class);
                startActivity(intent);
                break;
            case 1:
                Intent intent2 = new Intent(this, DownActivity.class);
                startActivity(intent2);
                break;
        }

        return super.onOptionsItemSelected(item);
    }
    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        unregisterReceiver(exitReceiver);
        Common.Destroy(this);
    }

    @Override
    public void onResume()
    {
        super.onResume();
        MobclickAgent.onResume(this);
    }

    @Override
    public void onPause()
    {
        super.onPause();
        MobclickAgent.onPause(this);
    }

}
