/*
 * Network client whose devices expire, either a set length of time after the device was created or
 * at the next given clock time after creation. The expire field chooses the mode, and the form
 * shows only the fields for that mode. getTimeRemaining turns the settings into a countdown that
 * stops at zero. This client type allows many devices and accepts embedded-browser or device-token
 * authentication.
 */
package com.mivarex.plugins.vpn;

import com.jadaptive.api.template.FieldRenderer;
import com.jadaptive.api.template.FieldType;
import com.jadaptive.api.template.ObjectDefinition;
import com.jadaptive.api.template.ObjectField;
import com.jadaptive.api.template.ObjectView;
import com.jadaptive.api.template.ObjectViewDefinition;
import com.jadaptive.api.template.ValidationType;
import com.jadaptive.api.template.Validator;
import com.jadaptive.api.template.Validators;

import java.time.Duration;
import java.time.Instant;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.concurrent.TimeUnit;

@ObjectDefinition(resourceKey = TimedNetworkClient.RESOURCE_KEY, bundle = "networkClients")
@ObjectViewDefinition(value = TimedNetworkClient.EXPIRY_VIEW, weight = 0)
public final class TimedNetworkClient extends NetworkClient {
	
	private static final long serialVersionUID = 5905082597228362004L;

	public static final String RESOURCE_KEY = "timedClient";

	public static final String EXPIRY_VIEW = "expiryView";
	
	@ObjectField(type = FieldType.ENUM, defaultValue = "TIME_OF_DAY")
	@ObjectView(value = EXPIRY_VIEW, renderer = FieldRenderer.RADIO_BUTTON)
	private Expire expire = Expire.TIME_OF_DAY;

	/**
	 * Held as "HH:mm" text. The validators require a 24-hour value, and getTimeRemaining splits it
	 * on the colon.
	 */
	@ObjectField(type = FieldType.TIME, defaultValue = "00:00")
	@ObjectView(value = EXPIRY_VIEW, dependsOn = "expire", dependsValue = "TIME_OF_DAY")
	@Validators({@Validator(type = ValidationType.TIME_24), @Validator(type = ValidationType.REQUIRED)})
	private String time = "00:00";

	@ObjectField(type = FieldType.INTEGER, defaultValue = "24")
	@ObjectView(value = EXPIRY_VIEW, dependsOn = "expire", dependsValue = "DURATION")
	@Validator(type = ValidationType.REQUIRED)
	private int duration = 24;
	
	/**
	 * The meta string limits the offered choices to days, hours and minutes, although the field
	 * holds any TimeUnit.
	 */
	@ObjectField(type = FieldType.ENUM, defaultValue = "HOURS", meta = "include=DAYS:HOURS:MINUTES")
	@ObjectView(value = EXPIRY_VIEW, dependsOn = "expire", dependsValue = "DURATION")
	private TimeUnit unit = TimeUnit.HOURS;

	@Override
	public String getResourceKey() {
		return RESOURCE_KEY;
	}

	public Expire getExpire() {
		return expire;
	}

	public void setExpire(Expire expire) {
		this.expire = expire;
	}

	public String getTime() {
		return time;
	}

	public void setTime(String time) {
		this.time = time;
	}

	public int getDuration() {
		return duration;
	}

	public void setDuration(int duration) {
		this.duration = duration;
	}

	public TimeUnit getUnit() {
		return unit;
	}

	public void setUnit(TimeUnit unit) {
		this.unit = unit;
	}

	@Override
	public Duration getTimeRemaining(NetworkDevice device, Instant lastHandshake) {
		switch(expire) {
		case DURATION:
			// E.g. a device created at 10:00 with duration 24 and unit HOURS expires at 10:00 the
			// next day. After that point the remainder is clamped to zero.
			var expireTime = device.getCreated().getTime() + unit.toMillis(duration);
			return Duration.ofMillis(Math.max(0, expireTime - System.currentTimeMillis()));
		case TIME_OF_DAY:
			// Text without a colon skips this branch and falls through to Duration.ZERO. A
			// non-numeric part makes Integer.parseInt throw NumberFormatException.
			var timeArr = time.split(":");
			if(timeArr.length > 1) {
				// Calendar.getInstance uses the JVM's default time zone, so the clock time is read
				// in that zone.
				var cal = Calendar.getInstance();
				cal.setTime(device.getCreated());
				cal.set(Calendar.HOUR_OF_DAY, Integer.parseInt(timeArr[0]));
				cal.set(Calendar.MINUTE, Integer.parseInt(timeArr[1]));
				cal.set(Calendar.SECOND, 0);
				cal.set(Calendar.MILLISECOND, 0);
				
				// A clock time earlier than the creation moment rolls to the next day. Created at
				// 22:15 with time 00:00, a device expires at the following midnight. Created at
				// 09:30 with time 17:00, it expires at 17:00 the same day.
				if(cal.getTimeInMillis() < device.getCreated().getTime()) {
					cal.add(Calendar.DAY_OF_YEAR, 1);
				}
				
				return Duration.ofMillis(Math.max(0, cal.getTimeInMillis() - System.currentTimeMillis()));
			}
		}
		// Reached for a time with no colon, or for an expire value with no case above.
		return Duration.ZERO;
	}

	@Override
	public Longevity getLongevity() {
		return Longevity.TIMED;
	}

	@Override
	public Multiplicity getMultiplicity() {
		return Multiplicity.MANY_DEVICES;
	}

	@Override
	public List<AuthMethod> getAuthMethods() {
		return Arrays.asList(AuthMethod.EMBEDDED_BROWSER, AuthMethod.DEVICE_TOKEN);
	}

}
