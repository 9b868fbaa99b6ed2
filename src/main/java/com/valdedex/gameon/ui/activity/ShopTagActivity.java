/*
 * Shows a single ShopExploreFragment narrowed to one section, passing the "section_id" and
 * "section_name" extras into the fragment's arguments and using the name as the header title. Back
 * finishes with a rightward animation. Close sets RESULT_OK before finishing, so a caller that
 * acts on RESULT_OK, as ShopActivity does for request codes other than 500, can close too.
 */
package com.valdedex.gameon.ui.activity;

import android.os.Bundle;

import com.valdedex.gameon.R;
import com.valdedex.gameon.ui.fragment.ModelFragment;
import com.valdedex.gameon.ui.fragment.ShopExploreFragment;
import com.valdedex.gameon.ui.widget.GameOnHeader;

public class ShopTagActivity extends ModelActivity {
    private final static String TAG = ShopTagActivity.class.getSimpleName();

    private GameOnHeader mHeaderView;
    private String mSectionId;
    private String mSectionName;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mSectionId = getIntent().getStringExtra("section_id");
        mSectionName = getIntent().getStringExtra("section_name");
        setContentView(R.layout.activity_shoptag);

        ModelFragment frag = new ShopExploreFragment();
        Bundle bdl = new Bundle();
        // The argument keys match the intent extras that were read above.
        bdl.putString("section_id", mSectionId);
        bdl.putString("section_name", mSectionName);
        frag.setArguments(bdl);
        getSupportFragmentManager().beginTransaction().add(R.id.fragmentroot, frag).commit();

        mHeaderView = (GameOnHeader) findViewById(R.id.header);
        mHeaderView.setGreenBackground().showBackButton().showButton(GameOnHeader.Position.R1, GameOnHeader.Type.CLOSE_WHITE)
                .setTitle(mSectionName)
                .setListener((view, type) -> {
                    switch (type) {
                        case BACK:
                            finish();
                            animateActivityRight();
                            break;
                        case R1:
                            setResult(RESULT_OK, null);
                            finish();
                            break;
                        default:
                            break;
                    }
                });
    }
}
