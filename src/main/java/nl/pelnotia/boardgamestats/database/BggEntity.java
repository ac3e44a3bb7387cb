/*
 * Holds one row of the bgg_entity table: a type, a numeric object id and a display name. entityId
 * is the row id: it is null until saved, and BggEntityHelper assigns it directly through package
 * access. equals compares only the type and the object id and ignores the name and the row id,
 * matching the table's unique pair.
 */
package nl.pelnotia.boardgamestats.database;

public class BggEntity {

	Long entityId;

	private String type;
	private Integer objectId;
	private String objectName;

	public BggEntity(Long entityId, String type, Integer objectId, String objectName) {
		super();
		this.entityId = entityId;
		this.type = type;
		this.objectId = objectId;
		this.objectName = objectName;
	}

	public BggEntity(String type, Integer objectId, String objectName) {
		super();
		this.type = type;
		this.objectId = objectId;
		this.objectName = objectName;
	}

	@Override
	public boolean equals(Object obj) {
		if (obj == this) return true;
		if (obj instanceof BggEntity) {
			BggEntity i = (BggEntity)obj;
			if (i.type.equals(getType()) && i.getObjectId().equals(getObjectId())) {
				return true;
			}
		}
		return false;
	}

	public Integer getObjectId() {
		return objectId;
	}

	public String getObjectName() {
		return objectName;
	}

	public String getType() {
		return type;
	}

}
