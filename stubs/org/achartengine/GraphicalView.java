// Stand-in for the chart library's view (not served on Maven Central). The chart renderer is not
// rebuilt: this is a plain View; repaint() may be called from any thread.
package org.achartengine;

import android.content.Context;
import android.view.View;

public class GraphicalView extends View {

	public GraphicalView(Context context) {
		super(context);
	}

	public void repaint() {
		postInvalidate();
	}
}
