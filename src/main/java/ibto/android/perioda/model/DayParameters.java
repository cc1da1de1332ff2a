/*
 * Holds one day's recorded values: a timestamp, the temperature in both scales, an icon number and
 * a note. The two temperature setters keep the scales in step by recomputing the other one, so
 * whichever setter runs last determines both values.
 */
package ibto.android.perioda.model;

public class DayParameters {
	
	private Long id;
	
	/**
	 * system timestamp for day
	 */
	private Long timestamp;
	
	private float celsius;
	private float fahrenheit;
	private int icon;
	private String note;
	
	public Long getId() {
		return id;
	}

	public void setCelsius(float c) {
		this.celsius = c;
		// For example, 37 gives 98.6.
		this.fahrenheit = 32+(1.8f*c);
	}

	/**
	 * Any symbol other than exactly "F", including null, is treated as Celsius.
	 */
	public void setTemperature(float temperature, String symbol) {
		if ("F".equals(symbol)) {
			setFahrenheit(temperature);
		} else {
			setCelsius(temperature);
		}
	}

	public void setIcon(int icon) {
		this.icon = icon;
	}

	public void setId(Long id) {
		this.id = id;
	}

	public void setNote(String note) {
		this.note = note;
	}
	
	public Long getTimestamp() {
		return timestamp;
	}

	public void setFahrenheit(float f) {
		this.fahrenheit = f;
		// For example, 212 gives 100.
		this.celsius = (f-32)*(5f/9f);
	}

	public void setTimestamp(Long timestamp) {
		this.timestamp = timestamp;
	}

	public float getCelsius() {
		return celsius;
	}

	public int getIcon() {
		return icon;
	}

	public String getNote() {
		return note;
	}

	public float getFahrenheit() {
		return fahrenheit;
	}

	@Override
	public String toString() {
		return "DayParameters [id=" + id + ", timestamp=" + timestamp
				+ ", C temperature=" + celsius + ", F temperature=" + fahrenheit + ", icon=" + icon + ", note="
				+ note + "]";
	}
}
