package com.velvano.entity;

/**
 * Root of the light (v1.1) entities: only the id. Never parcelled. Equal when the ids are
 * equal, so skinny conversations compare by recipient id.
 */
public abstract class SkinnyEntity {
	protected Long id;

	public Long getId() {
		return id;
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) {
			return true;
		}
		if (o == null || o.getClass() != getClass()) {
			return false;
		}
		Long otherId = ((SkinnyEntity) o).id;
		return otherId != null && otherId.equals(id);
	}

	@Override
	public int hashCode() {
		return id != null ? id.hashCode() : 0;
	}
}
