/*
 * Base resource holding an ID and an entity code, both final and set once by the constructor;
 * subclasses add their own mutable scheduling data.
 */
package kd.mmc.pfcs.service.scheduling.model.resource;

/**
 * @Description 资源的抽象基类
 */
public class AbstractResource implements Resource {

    /** 当前资源的编码/ID */
    protected final Long id;

    /** 当前资源对应的BOS实体编码 */
    protected final String entity;

    public AbstractResource(Long id, String entity) {
        this.id = id;
        this.entity = entity;
    }

    @Override
    public Long getId() {
        return id;
    }

    @Override
    public String getEntity() {
        return entity;
    }

}
