package rsd.kk.entity;

/**
 * 按键
 */
public class Key {

    public int id;
    public String name;
    public String display_name;

    public Key() {
    }
}
