/*
 * Test screen that fills five RecyclerViews from one adapter over a fixed list of pill labels, so
 * each list's layout can be compared. Tapping the left title switches the left list's row limit,
 * and tapping a pill toggles its checked state.
 */
package com.valdedex.gameon.ui.activity;

import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;

import com.valdedex.gameon.R;
import com.valdedex.gameon.ui.layout.SimpleFlowLayoutManager;
import com.valdedex.gameon.ui.widget.Button;
import com.valdedex.gameon.util.RXUtil;

public class TestTopicActivity extends ModelActivity {

    static private final String TAG = TestTopicActivity.class.getSimpleName();

    /**
     * Fixed labels. Item count, positions and ids all come from this array's length and order.
     */
    static final String mPills[] = new String[] {
            "Pillsbury", "San Francisco", "NBA", "Basketball", "fairyland", "Grizzly bear"
    };

    /**
     * One adapter instance is shared by all five lists. Each list creates its own holders from it.
     */
    MyAdapter mAdapter;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_test_topic);

        mAdapter = new MyAdapter();

        final RecyclerView leftView = (RecyclerView) findViewById(R.id.left);
        leftView.setAdapter(mAdapter);

        // toggle the left list between a single row and unlimited rows
        RXUtil.onClick(findViewById(R.id.left_title), (view) -> {
           // The cast needs the left list's layout manager to already be a SimpleFlowLayoutManager
           // when the title is tapped.
           SimpleFlowLayoutManager flow = (SimpleFlowLayoutManager) leftView.getLayoutManager();
            // A negative limit switches to 1 and anything else switches to -1. Starting from 1,
            // the first tap gives -1 and the next gives 1 again.
            flow.setMaxRows((flow.getMaxRows() < 0) ? 1 : -1);
        });

        RecyclerView centerView = (RecyclerView) findViewById(R.id.center);
        centerView.setAdapter(mAdapter);

        RecyclerView centerEqualView = (RecyclerView) findViewById(R.id.centerequal);
        centerEqualView.setAdapter(mAdapter);

        RecyclerView fullView = (RecyclerView) findViewById(R.id.full);
        fullView.setAdapter(mAdapter);

        RecyclerView rightView = (RecyclerView) findViewById(R.id.right);
        rightView.setAdapter(mAdapter);
    }

    class MyAdapter extends RecyclerView.Adapter<PillHolder> {

        @Override
        public PillHolder onCreateViewHolder(ViewGroup parent, int viewType) {
           // Passing the parent with attachToRoot false lets the pill use the parent's layout
           // params without being added to it; the RecyclerView attaches it.
           View pill =  getLayoutInflater().inflate(R.layout.pill_button_border, parent, false);
            return new PillHolder(pill);
        }

        @Override
        public void onBindViewHolder(PillHolder holder, int position) {
            Button pill = (Button) holder.itemView;
            // The position indexes mPills directly, which is valid because getItemCount returns
            // the array length.
            pill.setText(mPills[position]);
            // Holders are recycled, so the state is reset on each bind; otherwise a pill scrolled
            // back in could show another label's checked state. Toggled state is therefore kept
            // only until the view is rebound.
            pill.setChecked(false);
            RXUtil.onClick(pill, (View v) -> {
                Button btn = (Button)v;
                btn.toggle();
            });
        }

        @Override
        public long getItemId(int position) {
            // The position serves as the id, which stays stable because the list never changes.
            return position;
        }

        @Override
        public int getItemCount() {
            return mPills.length;
        }
    }

    class PillHolder extends RecyclerView.ViewHolder {
        public PillHolder(View itemView) {
            super(itemView);
        }
    }
}
