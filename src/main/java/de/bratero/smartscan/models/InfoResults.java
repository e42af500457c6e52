package de.bratero.smartscan.models;

import java.io.Serializable;

/**
 * The Class InfoResults.
 */
public class InfoResults implements Serializable {

	/**
	 * The fixed serialVersionUID keeps previously serialized objects readable. Changing it makes
	 * them fail to deserialize.
	 */
	private static final long serialVersionUID = 1968421981076148180L;

	/**
	 * Every field, including dates and the price, is a String stored exactly as given. No parsing,
	 * formatting or validation happens here, and null is accepted.
	 */
	private String Druckdatum;

	private String Bruttopreis;

	/**
	 * This field and the next, along with their accessors, contain the umlaut ä. The sources must
	 * be compiled with an encoding that reads it correctly, or the names will not match callers.
	 */
	private String ErmässigungsArt;

	private String Ermässigung;

	private String Preiskategorie;

	private String Bereich;

	private String Seite;

	private String Unterbereich;

	private String Reihe;

	private String Platz;

	private String AuftragsInformationen;

	private String VVKStelle;

	/**
	 * This explicit null is the same as the default for the other fields. A null value therefore
	 * means the field was never set.
	 */
	private String AuftragsID = null;

	private String Abo;

	/**
	 * The accessors are getgebuchtVon and setgebuchtVon, following the field's lower-case first
	 * letter.
	 */
	private String gebuchtVon;

	private String Auftragsdatum;

	private String Zahlungsart;

	private String LieferkundenInformationen;

	private String LieferkundenNr;

	private String Strasse;

	private String Kunde;

	private String Ort;

	/**
	 * Gets the druckdatum.
	 *
	 * @return the druckdatum
	 */
	public String getDruckdatum() {

		// The getters return the stored references unchanged. Because Strings are immutable,
		// callers cannot alter the state through them.
		return this.Druckdatum;
	}

	/**
	 * Gets the bruttopreis.
	 *
	 * @return the bruttopreis
	 */
	public String getBruttopreis() {

		return this.Bruttopreis;
	}

	/**
	 * Gets the ermaessigungs art.
	 *
	 * @return the ermaessigungs art
	 */
	public String getErmässigungsArt() {

		return this.ErmässigungsArt;
	}

	/**
	 * Gets the ermaessigung.
	 *
	 * @return the ermaessigung
	 */
	public String getErmässigung() {

		return this.Ermässigung;
	}

	/**
	 * Gets the preiskategorie.
	 *
	 * @return the preiskategorie
	 */
	public String getPreiskategorie() {

		return this.Preiskategorie;
	}

	/**
	 * Gets the bereich.
	 *
	 * @return the bereich
	 */
	public String getBereich() {

		return this.Bereich;
	}

	/**
	 * Gets the seite.
	 *
	 * @return the seite
	 */
	public String getSeite() {

		return this.Seite;
	}

	/**
	 * Gets the unterbereich.
	 *
	 * @return the unterbereich
	 */
	public String getUnterbereich() {

		return this.Unterbereich;
	}

	/**
	 * Gets the reihe.
	 *
	 * @return the reihe
	 */
	public String getReihe() {

		return this.Reihe;
	}

	/**
	 * Gets the platz.
	 *
	 * @return the platz
	 */
	public String getPlatz() {

		return this.Platz;
	}

	/**
	 * Gets the auftrags informationen.
	 *
	 * @return the auftrags informationen
	 */
	public String getAuftragsInformationen() {

		return this.AuftragsInformationen;
	}

	/**
	 * Gets the vVK stelle.
	 *
	 * @return the vVK stelle
	 */
	public String getVVKStelle() {

		return this.VVKStelle;
	}

	/**
	 * Gets the auftrags id.
	 *
	 * @return the auftrags id
	 */
	public String getAuftragsID() {

		return this.AuftragsID;
	}

	/**
	 * Gets the abo.
	 *
	 * @return the abo
	 */
	public String getAbo() {

		return this.Abo;
	}

	/**
	 * Gets the gebucht von.
	 *
	 * @return the gebucht von
	 */
	public String getgebuchtVon() {

		return this.gebuchtVon;
	}

	/**
	 * Gets the auftragsdatum.
	 *
	 * @return the auftragsdatum
	 */
	public String getAuftragsdatum() {

		return this.Auftragsdatum;
	}

	/**
	 * Gets the zahlungsart.
	 *
	 * @return the zahlungsart
	 */
	public String getZahlungsart() {

		return this.Zahlungsart;
	}

	/**
	 * Gets the lieferkunden informationen.
	 *
	 * @return the lieferkunden informationen
	 */
	public String getLieferkundenInformationen() {

		return this.LieferkundenInformationen;
	}

	/**
	 * Gets the lieferkunden nr.
	 *
	 * @return the lieferkunden nr
	 */
	public String getLieferkundenNr() {

		return this.LieferkundenNr;
	}

	/**
	 * Gets the strasse.
	 *
	 * @return the strasse
	 */
	public String getStrasse() {

		return this.Strasse;
	}

	/**
	 * Gets the kunde.
	 *
	 * @return the kunde
	 */
	public String getKunde() {

		return this.Kunde;
	}

	/**
	 * Gets the ort.
	 *
	 * @return the ort
	 */
	public String getOrt() {

		return this.Ort;
	}

	/**
	 * Sets the druckdatum.
	 *
	 * @param druckdatum
	 *            the new druckdatum
	 */
	public void setDruckdatum(final String druckdatum) {

		// Setters overwrite without checks. Setting a field again replaces the earlier value.
		this.Druckdatum = druckdatum;
	}

	/**
	 * Sets the bruttopreis.
	 *
	 * @param bruttopreis
	 *            the new bruttopreis
	 */
	public void setBruttopreis(final String bruttopreis) {

		this.Bruttopreis = bruttopreis;
	}

	/**
	 * Sets the ermaessigungs art.
	 *
	 * @param ermässigungsArt
	 *            the new ermaessigungs art
	 */
	public void setErmässigungsArt(final String ermässigungsArt) {

		this.ErmässigungsArt = ermässigungsArt;
	}

	/**
	 * Sets the ermaessigung.
	 *
	 * @param ermässigung
	 *            the new ermaessigung
	 */
	public void setErmässigung(final String ermässigung) {

		this.Ermässigung = ermässigung;
	}

	/**
	 * Sets the preiskategorie.
	 *
	 * @param preiskategorie
	 *            the new preiskategorie
	 */
	public void setPreiskategorie(final String preiskategorie) {

		this.Preiskategorie = preiskategorie;
	}

	/**
	 * Sets the bereich.
	 *
	 * @param bereich
	 *            the new bereich
	 */
	public void setBereich(final String bereich) {

		this.Bereich = bereich;
	}

	/**
	 * Sets the seite.
	 *
	 * @param seite
	 *            the new seite
	 */
	public void setSeite(final String seite) {

		this.Seite = seite;
	}

	/**
	 * Sets the unterbereich.
	 *
	 * @param unterbereich
	 *            the new unterbereich
	 */
	public void setUnterbereich(final String unterbereich) {

		this.Unterbereich = unterbereich;
	}

	/**
	 * Sets the reihe.
	 *
	 * @param reihe
	 *            the new reihe
	 */
	public void setReihe(final String reihe) {

		this.Reihe = reihe;
	}

	/**
	 * Sets the platz.
	 *
	 * @param platz
	 *            the new platz
	 */
	public void setPlatz(final String platz) {

		this.Platz = platz;
	}

	/**
	 * Sets the auftrags informationen.
	 *
	 * @param auftragsInformationen
	 *            the new auftrags informationen
	 */
	public void setAuftragsInformationen(final String auftragsInformationen) {

		this.AuftragsInformationen = auftragsInformationen;
	}

	/**
	 * Sets the vVK stelle.
	 *
	 * @param vvkStelle
	 *            the new vVK stelle
	 */
	public void setVVKStelle(final String vvkStelle) {

		this.VVKStelle = vvkStelle;
	}

	/**
	 * Sets the auftrags id.
	 *
	 * @param auftragsID
	 *            the new auftrags id
	 */
	public void setAuftragsID(final String auftragsID) {

		this.AuftragsID = auftragsID;
	}

	/**
	 * Sets the abo.
	 *
	 * @param abo
	 *            the new abo
	 */
	public void setAbo(final String abo) {

		this.Abo = abo;
	}

	/**
	 * Sets the gebucht von.
	 *
	 * @param gebuchtVon
	 *            the new gebucht von
	 */
	public void setgebuchtVon(final String gebuchtVon) {

		this.gebuchtVon = gebuchtVon;
	}

	/**
	 * Sets the auftragsdatum.
	 *
	 * @param auftragsdatum
	 *            the new auftragsdatum
	 */
	public void setAuftragsdatum(final String auftragsdatum) {

		this.Auftragsdatum = auftragsdatum;
	}

	/**
	 * Sets the zahlungsart.
	 *
	 * @param zahlungsart
	 *            the new zahlungsart
	 */
	public void setZahlungsart(final String zahlungsart) {

		this.Zahlungsart = zahlungsart;
	}

	/**
	 * Sets the lieferkunden informationen.
	 *
	 * @param lieferkundenInformationen
	 *            the new lieferkunden informationen
	 */
	public void setLieferkundenInformationen(final String lieferkundenInformationen) {

		this.LieferkundenInformationen = lieferkundenInformationen;
	}

	/**
	 * Sets the lieferkunden nr.
	 *
	 * @param lieferkundenNr
	 *            the new lieferkunden nr
	 */
	public void setLieferkundenNr(final String lieferkundenNr) {

		this.LieferkundenNr = lieferkundenNr;
	}

	/**
	 * Sets the strasse.
	 *
	 * @param strasse
	 *            the new strasse
	 */
	public void setStrasse(final String strasse) {

		this.Strasse = strasse;
	}

	/**
	 * Sets the kunde.
	 *
	 * @param kunde
	 *            the new kunde
	 */
	public void setKunde(final String kunde) {

		this.Kunde = kunde;
	}

	/**
	 * Sets the ort.
	 *
	 * @param ort
	 *            the new ort
	 */
	public void setOrt(final String ort) {

		this.Ort = ort;
	}

}
