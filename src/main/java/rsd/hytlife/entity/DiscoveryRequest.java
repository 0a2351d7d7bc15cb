package rsd.hytlife.entity;

public class DiscoveryRequest {
    public String type = "discovery";
}
