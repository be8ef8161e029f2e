/*
 * Builds the example screen in code: a vertical layout holding a title, a button and a name field,
 * each given a content description as a fixed label apart from its shown text.
 */
package abbi.io.example;

import android.app.Activity;
import android.os.Bundle;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * The example host app's one screen: a title, a button and a text field for campaigns to point at.
 */
public class ExampleActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        // setPadding takes raw pixels, so this padding does not scale with screen density.
        layout.setPadding(48, 96, 48, 48);

        TextView title = new TextView(this);
        title.setText("Example host");
        title.setTextSize(28);
        title.setContentDescription("title");
        layout.addView(title);

        Button button = new Button(this);
        button.setText("Continue");
        button.setContentDescription("continue");
        // The button only wraps its text, while the field below spans the full width.
        layout.addView(button, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        EditText field = new EditText(this);
        field.setHint("Your name");
        field.setContentDescription("name");
        layout.addView(field, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        setContentView(layout);
    }
}
