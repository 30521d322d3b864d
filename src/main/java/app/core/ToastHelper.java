/*
 * Builds a Toast with a custom layout whose message, coloured strip and icon depend on a type code
 * from 1 to 5. makeToast inflates toast_layout, sets the text, picks a background shape and icon
 * by type, and returns the Toast unshown.
 */
package app.core;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.mocipay.v2.R;

public class ToastHelper extends Toast {
    public static int TYPE_SUCCESS = 1;
    public static int TYPE_WARNING = 2;
    public static int TYPE_ERROR = 3;
    public static int TYPE_INFO = 4;
    public static int TYPE_DEFAULT = 5;

    /**
     * makeToast builds a plain Toast, so it never goes through this constructor.
     */
    protected ToastHelper() { super(null); }

    public static Toast makeToast(Context context, String message, int duration, int type){
        Toast toast = new Toast(context);
        toast.setDuration(duration);

        View layout = View.inflate(context, R.layout.toast_layout, null);
        TextView text = layout.findViewById(R.id.toast_text);
        LinearLayout color = layout.findViewById(R.id.toast_type);
        ImageView icon = layout.findViewById(R.id.toast_icon);

        text.setText(message);

        // Any type outside 1 to 5 keeps the strip and icon defined in the layout.
        if(type == TYPE_SUCCESS){
            color.setBackgroundResource(R.drawable.success_shape);
            icon.setImageResource(R.drawable.ic_check_black_24dp);
        }else if(type == TYPE_WARNING){
            color.setBackgroundResource(R.drawable.warning_shape);
            icon.setImageResource(R.drawable.ic_warning_black_24dp);
        }else if(type == TYPE_ERROR){
            color.setBackgroundResource(R.drawable.error_shape);
            icon.setImageResource(R.drawable.ic_close_black_24dp);
        }else if(type == TYPE_INFO){
            color.setBackgroundResource(R.drawable.info_shape);
            icon.setImageResource(R.drawable.ic_info_outline_black_24dp);
        }else if(type == TYPE_DEFAULT){
            color.setBackgroundResource(R.drawable.default_shape);
            // Type 5 uses the default shape and hides the icon entirely instead of setting one.
            icon.setVisibility(View.GONE);
        }

        toast.setDuration(duration);
        toast.setView(layout);
        return toast;
    }
}
