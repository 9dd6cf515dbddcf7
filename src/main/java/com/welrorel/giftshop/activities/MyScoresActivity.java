/*
 * Shows the current player's charm and sincerity scores, read from UserScoresManager by the
 * player's UID, and links to the withdraw and withdraw-history screens. refresh runs once in
 * onCreate and then whenever MyScoresVM receives the scores notification. The mediator is
 * registered in onCreate and onResume and removed in finish().
 */
package com.welrorel.giftshop.activities;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.TextView;

import com.welrorel.coredata.MyFacade;
import com.welrorel.coredata.entities.UserScoresEntity;
import com.welrorel.giftshop.model.UserScoresManager;
import com.welrorel.host.R;
import com.welrorel.host.model.player.PlayerProxy;
import com.umeng.analytics.MobclickAgent;

import org.xutils.view.annotation.Event;
import org.xutils.view.annotation.ViewInject;
import org.xutils.x;

public class MyScoresActivity extends AppCompatActivity {

    @ViewInject(R.id.my_scores_charm)
    private TextView charm;
    @ViewInject(R.id.my_scores_sincerity)
    private TextView sincerity;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.rose_activity_my_scores);

        x.view().inject(this);
        MyFacade.setContext(this);

        MyScoresVM.register(this);

        // Scores are drawn once here; later updates arrive through MyScoresVM.
        this.refresh();
    }

    @Event(R.id.my_scores_back)
    private void onTapBack(View view) {
        this.finish();
    }

    @Event(R.id.my_earnings_withdraw)
    private void onTapWithdrawal(View view) {
        this.startActivity(new Intent(this, RoseWithdrawActivity.class));
    }

    @Event(R.id.my_earnings_history_button)
    private void onTapHistory(View view) {
        this.startActivity(new Intent(this, RoseWithdrawRecordsActivity.class));
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Asks for an account check; the displayed scores change only when the scores notification
        // calls refresh.
        MyFacade.get().sendNotification("PlayerCheckAccount");
        MyFacade.setContext(this);
        MobclickAgent.onResume(this);
        // Registers again in case finish() already removed the mediator; an existing registration
        // is pointed at this activity.
        MyScoresVM.register(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        super.onPause();
        MobclickAgent.onPause(this);
    }

    @Override
    public void finish() {
        super.finish();
        // Removing the mediator here stops score updates once the screen is finishing; onResume
        // registers it again if the activity comes back.
        MyScoresVM.remove();
    }

    public void refresh() {
        // Expects an entity for the current UID, since its fields are read without a check.
        UserScoresEntity entity = UserScoresManager.get().getUserScores(PlayerProxy.get().getUID());
        this.charm.setText(String.valueOf(entity.getCharm()));
        this.sincerity.setText(String.valueOf(entity.getSincerity()));
    }
}
