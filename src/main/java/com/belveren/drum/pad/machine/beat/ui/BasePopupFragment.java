/*
 * Shared base for full-screen popup dialogs. Subclasses supply a layout through getLayoutId, and
 * that layout must contain a Button with id btn_ok whose label is the string resource id stored in
 * the arguments under BUNDLE_KEY_BUTTON_TEXT. onCreateDialog builds a title-less dialog,
 * onCreateView inflates the layout and wires the button, and onResume stretches the window to fill
 * the screen. Subclasses call super.onCreateView first and then fill their own views.
 */
package com.belveren.drum.pad.machine.beat.ui;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;

import com.belveren.drum.pad.machine.beat.R;

public abstract class BasePopupFragment extends androidx.fragment.app.DialogFragment {

    public BasePopupFragment(){
        super();
    }

    // Handle click listener
    View.OnClickListener clickListener;

    /**
     * Takes effect only if called before onCreateView. A listener set here replaces the default
     * dismiss, so it must close the popup itself if that is wanted.
     */
    public void setClickListener(View.OnClickListener clickListener) {
        this.clickListener = clickListener;
    }

    // Fragment lifecycle
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {


        View v = inflater.inflate(getLayoutId(), container,  false);

        Button button = (Button)v.findViewById(R.id.btn_ok);

        // Requires arguments set by a factory such as newInstance; without a bundle this line
        // throws.
        int btnTextRes = getArguments().getInt(BUNDLE_KEY_BUTTON_TEXT);
        button.setText(btnTextRes);

        if( clickListener != null )
            button.setOnClickListener(clickListener);
        else
            button.setOnClickListener(this::onOkClicked);

        return v;
    }


    private void onOkClicked(View view) {
        dismiss();
    }


    @Override
    public void onResume()
    {
        super.onResume();
        ViewGroup.LayoutParams params = getDialog().getWindow().getAttributes();
        params.width = WindowManager.LayoutParams.MATCH_PARENT;
        params.height = WindowManager.LayoutParams.MATCH_PARENT;
        getDialog().getWindow().setAttributes((WindowManager.LayoutParams) params);
    }


    // Dialog handling
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState)
    {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        dialog.requestWindowFeature(STYLE_NO_TITLE);
        dialog.setOnKeyListener(BasePopupFragment::isBackKeyUp);

        return dialog;
    }

    /**
     * Returning true consumes the back key's release, so the dialog's own back handling never
     * cancels the popup. The key-down and all other keys pass through.
     */
    private static boolean isBackKeyUp(DialogInterface dialog, int keyCode, android.view.KeyEvent event) {

        return  (keyCode == android.view.KeyEvent.KEYCODE_BACK && event.getAction() == android.view.KeyEvent.ACTION_UP);
    }

    // Abstract methods
    protected abstract int getLayoutId();

    // Constants
    static final String BUNDLE_KEY_BUTTON_TEXT = "BasePopupFragment.btnText";

}
