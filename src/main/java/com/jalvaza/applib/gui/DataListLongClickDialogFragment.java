/*
 * Shows a dialog titled with a data entry's header and offering three actions. Each button reports
 * a code to the parent AnalyzeDataFragment through longClickDialogReply and then closes the
 * dialog. Create it with newInstance so the header is in the arguments, and call setParent before
 * it is shown.
 */
package com.jalvaza.applib.gui;

import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.jalvaza.applib.R;

public class DataListLongClickDialogFragment extends DialogFragment {
    private AnalyzeDataFragment parent = null;
    String dataTitle = "";

    public DataListLongClickDialogFragment(){
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState){
        View v = inflater.inflate(R.layout.data_list_long_click_dialog,container,false);
        final Button btnDeleteOne  = (Button)v.findViewById(R.id.delete_item);
        final Button btnDeleteAll = (Button)v.findViewById(R.id.delete_all);
        final Button exportOne = (Button)v.findViewById(R.id.export_item);
        // The reply codes follow the button ids: 0 deletes one item, 1 deletes all, and 2 exports
        // one item.
        btnDeleteOne.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                parent.longClickDialogReply(0);
                DataListLongClickDialogFragment.this.dismiss();
            }
        });
        btnDeleteAll.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                parent.longClickDialogReply(1);
                DataListLongClickDialogFragment.this.dismiss();
            }
        });
        exportOne.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                parent.longClickDialogReply(2);
                DataListLongClickDialogFragment.this.dismiss();
            }
        });
        // This needs the arguments bundle that newInstance sets; the bare constructor leaves
        // getArguments null.
        dataTitle = getArguments().getString("dataHeader");
        getDialog().setTitle(dataTitle);
        return v;
    }
    /**
     * This must be set before any button is tapped, since the listeners call parent without
     * checking it.
     */
    public void setParent(AnalyzeDataFragment parentIn){
        this.parent = parentIn;
    }

    @Override
    public void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
    }

    public static DataListLongClickDialogFragment newInstance(String dataHeader){
        DataListLongClickDialogFragment dialogFragment =
                new DataListLongClickDialogFragment();
        Bundle args = new Bundle();
        args.putString("dataHeader", dataHeader);
        dialogFragment.setArguments(args);
        return dialogFragment;
    }
}
