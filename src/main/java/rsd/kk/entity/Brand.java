package rsd.kk.entity;

/**
 * 品牌
 */
public class Brand {

    public int id;
    public String name;
    public String en_name;

    public Brand() {
    }
}
