// Small stand-in for the Android support library class android.support.v4.app.NotificationCompat (not served here).
package android.support.v4.app;

import android.app.Notification;
import android.content.Context;

/**
 * The Builder wraps the platform Notification.Builder(context, channelId), which exists only from
 * API 26, while the support library's builder also runs on older levels.
 */
public class NotificationCompat {
	public static final String CATEGORY_SERVICE = Notification.CATEGORY_SERVICE;

	public static class Builder {
		private final Notification.Builder builder;

		public Builder(Context context, String channelId) {
			builder = new Notification.Builder(context, channelId);
		}

		public Builder setContentTitle(CharSequence title) {
			builder.setContentTitle(title);
			return this;
		}

		public Builder setCategory(String category) {
			builder.setCategory(category);
			return this;
		}

		public Builder setSmallIcon(int icon) {
			builder.setSmallIcon(icon);
			return this;
		}

		public Builder setTicker(CharSequence ticker) {
			builder.setTicker(ticker);
			return this;
		}

		public Builder setOnlyAlertOnce(boolean onlyAlertOnce) {
			builder.setOnlyAlertOnce(onlyAlertOnce);
			return this;
		}

		public Builder setOngoing(boolean ongoing) {
			builder.setOngoing(ongoing);
			return this;
		}

		public Builder setShowWhen(boolean show) {
			builder.setShowWhen(show);
			return this;
		}

		public Builder setContentText(CharSequence text) {
			builder.setContentText(text);
			return this;
		}

		public Builder setProgress(int max, int progress, boolean indeterminate) {
			builder.setProgress(max, progress, indeterminate);
			return this;
		}

		public Notification build() {
			return builder.build();
		}
	}
}
