package de.bratero.smartscan;

/**
 * A play chosen on the plays screen: id, begin (epoch milliseconds), name, place and venue.
 */
public class CachedPlay {
	private int id;
	private long date;
	private String name;
	private String place;
	private String venue;

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public long getDate() {
		return date;
	}

	public void setDate(long date) {
		this.date = date;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getPlace() {
		return place;
	}

	public void setPlace(String place) {
		this.place = place;
	}

	public String getVenue() {
		return venue;
	}

	public void setVenue(String venue) {
		this.venue = venue;
	}
}
