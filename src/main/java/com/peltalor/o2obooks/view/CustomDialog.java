/*
 * Builds and shows modal AlertDialogs from inflated layouts: a plain message, a message with an OK
 * action, a two-button confirmation, a text-edit prompt and an image preview with a remove button.
 * Every method is static and independent; callers pass a Context plus Runnables that run when the
 * matching button is pressed. The edit prompt returns its text through the shared static
 * EditResult, which is written just before the caller's Runnable runs. The edit and image dialogs
 * check their input and the network state before running the action, and report problems by
 * opening InformationDialog.
 */
package com.peltalor.o2obooks.view;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.support.v7.app.AlertDialog;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.peltalor.o2obooks.R;
import com.peltalor.o2obooks.utility.ClassFile;
import com.peltalor.o2obooks.utility.ClassImage;
import com.peltalor.o2obooks.utility.MD5;
import com.peltalor.o2obooks.utility.Utility;

import java.io.File;
import java.io.IOException;

public class CustomDialog {

    /**
     * The text saved in EditTextDialog, set before its action runs so the action can read it.
     */
    public static String EditResult = "";

    /**
     * Tablets get a dialog sized from the screen whose own close button dismisses it; phones get a
     * non-cancellable dialog with a standard close button.
     */
    public static void InformationDialog(final Context mContext, final String State, final String Message) {
        if (Utility.isTabletDevice(mContext)) {
            showInformationDialogTablet(mContext, Message);
        }else{
            showInformationDialogPhone(mContext, Message);
        }
    }

    private static void showInformationDialogTablet(final Context mContext, final String Message){
        LayoutInflater inflater = LayoutInflater.from(mContext);
        View alertView = inflater.inflate(R.layout.dialog_message, null, true);

        TextView mMessage = (TextView) alertView.findViewById(R.id.dialog_message);
        TextView mButton = (TextView) alertView.findViewById(R.id.btnAction);
        mMessage.setText(Message);
        mButton.setText(mContext.getResources().getString(R.string.button_close));
        RelativeLayout mLayout = (RelativeLayout) alertView.findViewById(R.id.DialogLayout);

        int widthLayout;

        float height = Utility.getScreenHeight();
        float width = Utility.getScreenWidth();
        // The ratio is height over width, so landscape screens fall at or below 1.35. For example,
        // 1920x1200 landscape gives 0.625, so the box is 960 px wide and 499 px high (0.52 x 960 =
        // 499.2, truncated). A 1200x1920 portrait screen gives 1.6, so only the text is sized, to
        // 720 px, and the outer layout keeps its inflated size.
        float screenRatio = height / width;
        if (screenRatio <= 1.35) {
            widthLayout = (int) (0.5 * Utility.getScreenWidth());
            RelativeLayout.LayoutParams LayoutParams = new RelativeLayout.LayoutParams(widthLayout, (int) (0.52 * widthLayout));
            mLayout.setLayoutParams(LayoutParams);
        } else {
            widthLayout = (int) (0.6 * Utility.getScreenWidth());
        }
        // In both branches, the message width matches the chosen width and its height wraps the
        // text.
        RelativeLayout.LayoutParams Params = new RelativeLayout.LayoutParams(widthLayout, RelativeLayout.LayoutParams.WRAP_CONTENT);
        mMessage.setLayoutParams(Params);
        mMessage.setTypeface(ClassFile.GetNormalFont());
        mButton.setTypeface(ClassFile.GetNormalFont());


        AlertDialog.Builder builder = new AlertDialog.Builder(mContext,R.style.SearchDialogTheme);
        builder.setView(alertView);
        // The dialog is cancellable, so back or an outside tap also closes it.
        builder.setCancelable(true);
        // The dialog is kept in a final local so the layout's own close button can dismiss it from
        // its listener.
        final AlertDialog mPopup = builder.create();
        mPopup.setCancelable(true);
        mButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mPopup.dismiss();
            }
        });
        mPopup.show();
    }


    /**
     * The layout's action button is hidden and the builder's positive button is used instead.
     * Because the dialog is not cancellable, pressing that button, which AlertDialog dismisses
     * after the listener returns, is the only way to close it.
     */
    private static void showInformationDialogPhone(final Context mContext, final String Message){
        LayoutInflater inflater = LayoutInflater.from(mContext);
        View alertView = inflater.inflate(R.layout.dialog_message, null, true);

        TextView mMessage = (TextView) alertView.findViewById(R.id.dialog_message);
        TextView mButton = (TextView) alertView.findViewById(R.id.btnAction);
        mMessage.setText(Message);
        mButton.setVisibility(View.GONE);

        final AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
        builder.setView(alertView);
        builder.setCancelable(false);
        builder.setPositiveButton(mContext.getResources().getString(R.string.button_close), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                builder.setCancelable(true);
            }
        });
        builder.show();
    }

    /**
     * The dialog is non-cancellable, so OK is the only exit. When mAction is null, OK just closes
     * the dialog.
     */
    public static void InformationWithAction(final Context mContext, final String Message, final Runnable mAction) {
        LayoutInflater inflater = LayoutInflater.from(mContext);
        View alertView = inflater.inflate(R.layout.dialog_information, null, true);

        TextView mMessage = (TextView) alertView.findViewById(R.id.dialog_message);
        mMessage.setText(Message);

        AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
        builder.setView(alertView);
        builder.setCancelable(false);
        builder.setPositiveButton(mContext.getResources().getString(R.string.button_ok), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                if (mAction != null) {
                    mAction.run();
                }
            }
        });
        builder.show();
    }


    public static void ConfirmationDialog(final Context mContext, final String Title, final String TextInput, final String PositiveButton, final Runnable mPositiveAction, final String NegativeButton, final Runnable mNegativeAction) {
        LayoutInflater inflater = LayoutInflater.from(mContext);
        View alertView = inflater.inflate(R.layout.dialog_information, null, true);

        TextView mText = (TextView) alertView.findViewById(R.id.dialog_message);
        // TextInput is parsed as HTML, so tags such as bold render as formatting and a literal '<'
        // or '&' must be escaped by the caller; Title is shown as plain text.
        mText.setText(Html.fromHtml(TextInput));

        final AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
        builder.setTitle(Title);
        builder.setView(alertView);
        builder.setCancelable(false);

        // Either button dismisses the dialog before or after its Runnable, and a null Runnable
        // only closes it.
        builder.setPositiveButton(PositiveButton, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                if (mPositiveAction != null) {
                    mPositiveAction.run();
                }
            }
        });
        builder.setNegativeButton(NegativeButton, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                builder.setCancelable(true);
                if (mNegativeAction != null) {
                    mNegativeAction.run();
                }
            }
        });
        builder.show();
    }


    /**
     * Pressing Save closes the dialog in every case, including after an empty-text or no-network
     * warning, so the user must reopen it to retry. The caller's Message is used only as the
     * warning for empty input.
     */
    public static void EditTextDialog(final Context mContext, final String TextInput, final String Message, final Runnable mAction) {
        LayoutInflater inflater = LayoutInflater.from(mContext);
        View alertView = inflater.inflate(R.layout.dialog_edittext, null, true);

        final EditText mText = (EditText) alertView.findViewById(R.id.input_text);
        mText.setText(TextInput);
        // Places the cursor after the prefilled text so typing appends to it.
        mText.setSelection(mText.getText().length());

        final AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
        builder.setView(alertView);
        builder.setCancelable(false);

        builder.setPositiveButton(mContext.getResources().getString(R.string.button_save), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                String EditInput = mText.getText().toString();
                // The check is on the raw length, so text made only of spaces counts as non-empty
                // and is accepted.
                if (EditInput.length() == 0) {
                    CustomDialog.InformationDialog(mContext, "WARNING", Message);
                } else if (!Utility.isNetworkConnected()) {
                    CustomDialog.InformationDialog(mContext, "WARNING", mContext.getResources().getString(R.string.msg_conection_error));
                } else if (mAction != null) {
                    // The value must be stored before run() so the action can read it. It stays
                    // until the next successful save, and it is not updated when mAction is null.
                    EditResult = EditInput;
                    mAction.run();
                }
            }
        });
        builder.setNegativeButton(mContext.getResources().getString(R.string.button_cancel), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                builder.setCancelable(true);
            }
        });
        builder.show();
    }


    /**
     * The file's bytes go through MD5.FileDecoding before being decoded as a bitmap. If the file
     * is absent or any step throws, the dialog still opens, just without an image. Remove runs
     * mAction only when the network is connected.
     */
    public static void ImageDialog(final Context mContext, File mFile, final Runnable mAction) {
        LayoutInflater inflater = LayoutInflater.from(mContext);
        View dialogView = inflater.inflate(R.layout.dialog_image, null, true);

        final ImageView imageAttach = (ImageView) dialogView.findViewById(R.id.AttachImageDialog);
        if (mFile.exists()) {
            try {
                byte[] fileShare = ClassImage.getDataFromFile(mFile);
                byte[] decodedData = MD5.FileDecoding(fileShare);
                // decodeByteArray returns null when the bytes are not a decodable image; the view
                // is then left empty and not resized.
                final Bitmap BitmapAttach = BitmapFactory.decodeByteArray(decodedData, 0, decodedData.length);
                imageAttach.setImageBitmap(BitmapAttach);
                // The view has its width only once the dialog is laid out.
                if (BitmapAttach != null) {
                    imageAttach.post(new Runnable() {
                        public void run() {
                            float imageWidthInPX = imageAttach.getWidth();
                            // The height keeps the bitmap's aspect ratio at the view's laid-out
                            // width. For example, an 800x600 bitmap in a 400 px wide view gets
                            // 400x300.
                            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(Math.round(imageWidthInPX), Math.round(BitmapAttach.getHeight() * imageWidthInPX / BitmapAttach.getWidth()));
                            imageAttach.setLayoutParams(layoutParams);
                        }
                    });
                }
            } catch (IOException e1) {
            } catch (Exception e) {
            }
        }

        final AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
        builder.setView(dialogView);
        builder.setCancelable(false);

        builder.setPositiveButton(mContext.getResources().getString(R.string.button_remove), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                if (!Utility.isNetworkConnected()) {
                    CustomDialog.InformationDialog(mContext, "WARNING", mContext.getResources().getString(R.string.msg_conection_error));
                } else if (mAction != null) {
                    mAction.run();
                }
            }
        });
        builder.setNegativeButton(mContext.getResources().getString(R.string.button_cancel), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                builder.setCancelable(true);
            }
        });
        builder.show();
    }


}
