package com.renroza.salesdiary.retailer;

/**
 * An outlet shown as a map marker: its position, its sequence in the beat (0 when it has none)
 * and whether it already belongs to the beat.
 */
public class Retailer {
    private int id;
    private String name;
    private double lat;
    private double lng;
    private int seq;
    private boolean inBeat;
    private String partnerType;

    public Retailer(int id, String name, double lat, double lng, int seq, boolean inBeat, String partnerType) {
        this.id = id;
        this.name = name;
        this.lat = lat;
        this.lng = lng;
        this.seq = seq;
        this.inBeat = inBeat;
        this.partnerType = partnerType;
    }

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public double getLat() {
        return lat;
    }

    public double getLng() {
        return lng;
    }

    public int getSeq() {
        return seq;
    }

    public boolean isInBeat() {
        return inBeat;
    }

    public String getPartnerType() {
        return partnerType;
    }
}
