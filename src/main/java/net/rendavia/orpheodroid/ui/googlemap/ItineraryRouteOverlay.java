/*
 * Keeps a route and a translucent, round-ended stroke paint. On each non-shadow draw it projects
 * every route point to screen pixels and strokes one path through them.
 */
package net.rendavia.orpheodroid.ui.googlemap;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapView;
import com.google.android.maps.Overlay;

/**
 * Draws a route on the map as a line of the given colour through its points.
 */
public class ItineraryRouteOverlay extends Overlay {

	private static final int STROKE_WIDTH = 6;

	private ItineraryRoute mRoute;
	private Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

	public ItineraryRouteOverlay(ItineraryRoute route, int color) {
		mRoute = route;
		mPaint.setColor(color);
		// Alpha is set after the colour, so whatever alpha the given colour had is replaced by 160
		// of 255.
		mPaint.setAlpha(160);
		mPaint.setStyle(Paint.Style.STROKE);
		mPaint.setStrokeWidth(STROKE_WIDTH);
		mPaint.setStrokeJoin(Paint.Join.ROUND);
		mPaint.setStrokeCap(Paint.Cap.ROUND);
	}

	@Override
	public void draw(Canvas canvas, MapView mapView, boolean shadow) {
		super.draw(canvas, mapView, shadow);
		// The shadow pass draws nothing, and a route with fewer than two points has no segment to
		// draw.
		if (shadow || mRoute.getPoints().size() < 2)
			return;
		Path path = new Path();
		Point point = new Point();
		boolean first = true;
		for (GeoPoint geoPoint : mRoute.getPoints()) {
			// Points are projected again on every draw, so the line follows panning and zooming.
			mapView.getProjection().toPixels(geoPoint, point);
			if (first)
				path.moveTo(point.x, point.y);
			else
				path.lineTo(point.x, point.y);
			first = false;
		}
		canvas.drawPath(path, mPaint);
	}
}
