/*
 * Holds one report: reporter and reported player, reason, the world position and view angles
 * attached to it, its open or closed status, and closing and reopening data with the acting
 * player. Everything is fixed by the constructor except the status and the closing and reopening
 * fields, which have setters. Those timestamps are boxed Long so they can be null, while
 * erstelltAm is a primitive long and always holds a value.
 */
package de.torranor.banmenu.common;

import java.util.UUID;

/**
 * Repräsentiert ein Ticket
 */
public class Ticket {
    
    private int ticketId;
    private UUID melderUuid;
    private String melderName;
    private UUID gemeldeterUuid;
    private String gemeldeterName;
    private String grund;
    private String world;
    /**
     * Position coordinates within world, stored as given with no range check.
     */
    private double x, y, z;
    /**
     * View orientation stored alongside the position.
     */
    private float yaw, pitch;
    private TicketStatus status;
    private long erstelltAm;
    /**
     * Can be null, unlike erstelltAm, so a ticket that was never closed carries no closing time.
     */
    private Long geschlossenAm;
    private UUID geschlossenVonUuid;
    private String geschlossenVonName;
    private Long wiederGeoeffnetAm;
    private UUID wiederGeoeffnetVonUuid;
    private String wiederGeoeffnetVonName;
    
    /**
     * Two states only; reopening is recorded through the wiederGeoeffnet fields, not through a
     * separate status.
     */
    public enum TicketStatus {
        OPEN,
        CLOSED
    }
    
    /**
     * Assigns every argument verbatim; null is accepted for all reference parameters.
     */
    public Ticket(int ticketId, UUID melderUuid, String melderName, UUID gemeldeterUuid, String gemeldeterName,
                  String grund, String world, double x, double y, double z, float yaw, float pitch,
                  TicketStatus status, long erstelltAm, Long geschlossenAm, UUID geschlossenVonUuid, String geschlossenVonName,
                  Long wiederGeoeffnetAm, UUID wiederGeoeffnetVonUuid, String wiederGeoeffnetVonName) {
        this.ticketId = ticketId;
        this.melderUuid = melderUuid;
        this.melderName = melderName;
        this.gemeldeterUuid = gemeldeterUuid;
        this.gemeldeterName = gemeldeterName;
        this.grund = grund;
        this.world = world;
        this.x = x;
        this.y = y;
        this.z = z;
        this.yaw = yaw;
        this.pitch = pitch;
        this.status = status;
        this.erstelltAm = erstelltAm;
        this.geschlossenAm = geschlossenAm;
        this.geschlossenVonUuid = geschlossenVonUuid;
        this.geschlossenVonName = geschlossenVonName;
        this.wiederGeoeffnetAm = wiederGeoeffnetAm;
        this.wiederGeoeffnetVonUuid = wiederGeoeffnetVonUuid;
        this.wiederGeoeffnetVonName = wiederGeoeffnetVonName;
    }
    
    public int getTicketId() { return ticketId; }
    public UUID getMelderUuid() { return melderUuid; }
    public String getMelderName() { return melderName; }
    public UUID getGemeldeterUuid() { return gemeldeterUuid; }
    public String getGemeldeterName() { return gemeldeterName; }
    public String getGrund() { return grund; }
    public String getWorld() { return world; }
    public double getX() { return x; }
    public double getY() { return y; }
    public double getZ() { return z; }
    public float getYaw() { return yaw; }
    public float getPitch() { return pitch; }
    public TicketStatus getStatus() { return status; }
    public long getErstelltAm() { return erstelltAm; }
    public Long getGeschlossenAm() { return geschlossenAm; }
    public UUID getGeschlossenVonUuid() { return geschlossenVonUuid; }
    public String getGeschlossenVonName() { return geschlossenVonName; }
    public Long getWiederGeoeffnetAm() { return wiederGeoeffnetAm; }
    public UUID getWiederGeoeffnetVonUuid() { return wiederGeoeffnetVonUuid; }
    public String getWiederGeoeffnetVonName() { return wiederGeoeffnetVonName; }
    
    /**
     * setStatus changes only the status; code that closes or reopens a ticket has to set the
     * matching time and operator fields through the other setters itself.
     */
    public void setStatus(TicketStatus status) { this.status = status; }
    public void setGeschlossenAm(Long geschlossenAm) { this.geschlossenAm = geschlossenAm; }
    public void setGeschlossenVonUuid(UUID geschlossenVonUuid) { this.geschlossenVonUuid = geschlossenVonUuid; }
    public void setGeschlossenVonName(String geschlossenVonName) { this.geschlossenVonName = geschlossenVonName; }
    public void setWiederGeoeffnetAm(Long wiederGeoeffnetAm) { this.wiederGeoeffnetAm = wiederGeoeffnetAm; }
    public void setWiederGeoeffnetVonUuid(UUID wiederGeoeffnetVonUuid) { this.wiederGeoeffnetVonUuid = wiederGeoeffnetVonUuid; }
    public void setWiederGeoeffnetVonName(String wiederGeoeffnetVonName) { this.wiederGeoeffnetVonName = wiederGeoeffnetVonName; }
}
