/*
 * Loads the FAQ screen against the stub server and checks its expandable list: three question
 * groups, one answer under the first, and the text of the second question and of its answer.
 */
package com.w38s;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.TextView;

import com.mocipay.v2.R;

import org.junit.Test;
import org.robolectric.Robolectric;

public class FaqActivityTest extends ServerTestCase {

    @Test
    public void showsTheServersQuestionsWithTheirAnswers() {
        FaqActivity activity = Robolectric.buildActivity(FaqActivity.class, new Intent()).setup().get();
        ExpandableListView list = activity.findViewById(R.id.expandableListView);
        // The adapter is awaited rather than read right after setup, since the list is filled from
        // the server's reply.
        waitFor(() -> list.getExpandableListAdapter() != null);
        ExpandableListAdapter adapter = list.getExpandableListAdapter();
        assertEquals(3, adapter.getGroupCount());
        assertEquals(1, adapter.getChildrenCount(0));
        TextView question = adapter.getGroupView(1, false, null, list).findViewById(android.R.id.text1);
        TextView answer = adapter.getChildView(1, 0, true, null, list).findViewById(android.R.id.text1);
        assertEquals("Berapa lama transaksi diproses?", question.getText().toString());
        assertEquals("Biasanya kurang dari satu menit.", answer.getText().toString());
    }
}
