package com.lannetia.app.scripting.user;

import com.lannetia.app.FLDocument;

/**
 * A script's copy of a project resource; changes reach the document through
 * Document.updateResource.
 */
public class Resource extends com.lannetia.app.project.Resource {
	/**
	 * A copy, so edits stay here until passed to Document.updateResource.
	 */
	public Resource(com.lannetia.app.project.Resource source, FLDocument document) {
		super(source);
	}
}
