/*
 * Adapts a list of StudentData for a ListView. getCount and getItem read the list it was given,
 * and an item's id is simply its position. getView reuses the recycled row the ListView passes in
 * and inflates customdialogrow only when there is none. It then fills the row's three text views
 * from the student at that position.
 */
package m_com.com.fusilattendance.Adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.List;

import m_com.com.fusilattendance.Model.StudentData;
import m_com.com.fusilattendance.R;

/**
 * The rows of the save confirmation dialog: each absent student's roll number, name and attendance.
 */
public class CustomDialogAdapter extends BaseAdapter {
    LayoutInflater mInflater;
    /**
     * This is the caller's list itself, not a copy, and getCount and getView read it on every
     * call.
     */
    List<StudentData> list;

    public CustomDialogAdapter(Context context, List<StudentData> list1) {
        mInflater = LayoutInflater.from(context);
        list = list1;
    }

    @Override
    public int getCount() {
        return list.size();
    }

    @Override
    public Object getItem(int position) {
        return list.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            // attachToRoot is false because the ListView attaches the row itself; the parent is
            // passed only so the row's layout params are resolved against it.
            convertView = mInflater.inflate(R.layout.customdialogrow, parent, false);
        }
        StudentData data = list.get(position);
        ((TextView) convertView.findViewById(R.id.dialogrno)).setText(String.valueOf(data.Rno));
        ((TextView) convertView.findViewById(R.id.dialogstudentname)).setText(data.StudentName);
        ((TextView) convertView.findViewById(R.id.dialogattendance)).setText(data.Attendance);
        return convertView;
    }
}
