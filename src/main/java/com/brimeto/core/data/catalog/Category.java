/*
 * Models a catalog category that Gson fills from JSON and that can be rebuilt from its stored
 * CategoryInCatalog and CategoryInfo rows. initTree turns a flat list into a tree: it sorts by
 * nesting level and rank, links each level's entries to the next level through parentId, and then
 * flattens the third level into the second through prepareCategoriesForThirdLevel.
 * buildCategoryPath walks that tree depth-first to give the chain from a root down to one
 * category. Equality and hashing use the id alone.
 */
package com.brimeto.core.data.catalog;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.annotations.SerializedName;
import com.brimeto.core.sync.Required;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Stack;

public class Category {

	public static final String PROMO = "compaigns";

	@SerializedName("id")
	@Required
	public String id;

	@SerializedName("title")
	@Required
	public String title;

	@SerializedName("order")
	public int rank;

	@SerializedName("parent_id")
	public String parentId;

	@SerializedName("group_name")
	public String groupName;

	@SerializedName("is_leaf")
	public boolean isLeaf;

	/**
	 * Gson reads a serialized name as one literal key, so this matches a top-level key containing
	 * a dot, not a nested icon object.
	 */
	@SerializedName("icon.icon")
	public String imageUrl;

	@SerializedName("icon.selected_icon")
	public String selectedImageUrl;

	@SerializedName("nesting_level")
	public int nestingLevel;

	/**
	 * Has no serialized name; initTree and prepareCategoriesForThirdLevel fill and replace it, and
	 * it stays null on the deepest level.
	 */
	public ArrayList<Category> children;

	public void setImageUrl(String imageUrl) {
		this.imageUrl = imageUrl;
	}

	public void setSelectedImageUrl(String selectedImageUrl) {
		this.selectedImageUrl = selectedImageUrl;
	}

	public Category() {
	}

	/**
	 * Copies nothing when either the placement row or its joined info is null, leaving every field
	 * at its default.
	 */
	public Category(CategoryInCatalog categoryInCatalog) {
		if (categoryInCatalog != null) {
			CategoryInfo categoryInfo = categoryInCatalog.categoryInfo;
			if (categoryInfo != null) {
				this.id = categoryInfo.id;
				this.rank = categoryInCatalog.rank;
				this.title = categoryInfo.title;
				this.imageUrl = categoryInfo.imageUrl;

				this.selectedImageUrl = categoryInfo.selectedImageUrl;
				this.parentId = categoryInCatalog.parentId;
				this.groupName = categoryInCatalog.groupName;
				this.isLeaf = categoryInCatalog.isLeaf;
				this.nestingLevel = categoryInCatalog.nestingLevel;
			}
		}
	}

	@Override
	public String toString() {
		return "{id: " + id + ", rank: " + rank + ", title: " + title + ", imageUrl: " + imageUrl
				+ ", selectedImageUrl: " + selectedImageUrl
				+ ", parentId: " + parentId + ", groupName: " + groupName
				+ ", isLeaf: " + isLeaf + ", nestingLevel: " + nestingLevel + "}";
	}

	public static ArrayList<Category> initTree(ArrayList<Category> list) {
		if (list != null) {
			// Orders by nesting level, then rank, so each level forms one contiguous run that the
			// boundary scan below depends on.
			Collections.sort(list, new TreeComparator());
			// Start index of each level run. Levels [1,1,2,2,2,3] give [0,2,5,6]: the scan looks
			// for level 2, then 3, and so on. A skipped level stops the search, so deeper entries
			// fall into the last run.
			ArrayList<Integer> boundariesToNestingLevel = new ArrayList<Integer>();
			boundariesToNestingLevel.add(0);
			int nestingLevelToSearch = 2;
			for (int index = 0; index < list.size(); index++) {
				if (list.get(index).nestingLevel == nestingLevelToSearch) {
					boundariesToNestingLevel.add(index);
					nestingLevelToSearch++;
				}
			}
			boundariesToNestingLevel.add(list.size());

			// Pairs each run with the next: parents in run i take children from run i+1. With
			// boundaries [0,2,5,6] this runs for i = 0 and 1.
			for (int i = 0; i < boundariesToNestingLevel.size() - 2; i++) {
				for (int j = boundariesToNestingLevel.get(i); j < boundariesToNestingLevel.get(i + 1); j++) {
					Category category = list.get(j);
					category.children = new ArrayList<Category>();
					ArrayList<Category> children = category.children;
					for (int k = boundariesToNestingLevel.get(i + 1); k < boundariesToNestingLevel.get(i + 2); k++) {
						Category child = list.get(k);
						if (child == null) {
							return null;
						} else {
							// A child is linked only by an exact parentId match with this
							// category's id.
							if (child.parentId != null && category.id.equals(child.parentId)) {
								// Keeps children with the same groupName together. The new child
								// goes right after the last existing child of its group, else at
								// the end. With [A(g1), B(g2)], adding C(g1) finds l = 0 and gives
								// [A, C, B], while rank order holds within each group.
								if (!children.isEmpty()) {
									int l = children.size() - 1;
									for (; l > -1; l--) {
										String groupName = children.get(l).groupName;
										if (groupName != null && child.groupName != null) {
											if (groupName.equals(child.groupName)) {
												break;
											}
										}
									}
									if (l == -1) {
										children.add(child);
									} else {
										children.add(l + 1, child);
									}
								} else {
									children.add(child);
								}
							}
						}
					}
				}
			}

			// Roots are every entry before the first level-2 entry. With no level-2 entry, the
			// linking loop never runs and the whole list is returned with null children.
			ArrayList<Category> firstLevel = new ArrayList<Category>();
			for (int j = 0; j < boundariesToNestingLevel.get(1); j++) {
				firstLevel.add(list.get(j));
			}
			return prepareCategoriesForThirdLevel(firstLevel);
		}
		return null;
	}

	/**
	 * Rewrites each root's children in place. A level-2 child that has children is replaced by
	 * those children, each taking the parent's title as groupName and level 2 as nestingLevel. A
	 * childless level-2 child is kept, and children at other levels are dropped. So root R with
	 * S(level 2, children X, Y) and T(level 2, none) ends up with [X, Y, T].
	 */
	private static ArrayList<Category> prepareCategoriesForThirdLevel(ArrayList<Category> categories) {
		ArrayList<Category> result = new ArrayList<Category>();
		for (int i = 0; i < categories.size(); i++) {

			ArrayList<Category> second = new ArrayList<Category>();
			ArrayList<Category> secondLevelChildren = categories.get(i).children;
			for (int k = 0; secondLevelChildren != null && k < secondLevelChildren.size(); k++) {
				Category secondLevelChild = secondLevelChildren.get(k);
				if (secondLevelChild.children != null && !secondLevelChild.children.isEmpty() && secondLevelChild.nestingLevel == 2) {
					for (int q = 0; q < secondLevelChild.children.size(); q++) {
						secondLevelChild.children.get(q).groupName = secondLevelChild.title;
						secondLevelChild.children.get(q).nestingLevel = 2;
						second.add(secondLevelChild.children.get(q));
					}
				} else if (secondLevelChild.nestingLevel == 2) {
					second.add(secondLevelChild);
				}
			}

			categories.get(i).children = second;
			result.add(categories.get(i));
		}
		return result;
	}

	/**
	 * Returns null when either argument is null, and an empty list when the id is not found.
	 */
	public static ArrayList<Category> buildCategoryPath(String categoryId, ArrayList<Category> categories) {
		ArrayList<Category> result = null;
		if (categoryId != null && categories != null) {
			Stack<Category> stack = new Stack<Category>();
			findCategoryRecursively(categoryId, categories, stack);
			result = new ArrayList<Category>(stack); // parent categories come before their children

		}
		return result;
	}

	/**
	 * Depth-first search by id. A category with children is pushed before the search descends into
	 * them and popped if it yields no match, so on success the stack holds exactly the ancestors
	 * followed by the match.
	 */
	private static boolean findCategoryRecursively(String searchingParrentId, ArrayList<Category> catalog, Stack<Category> stackWithCategoriesPath) {
		for (Category category : catalog) {
			if (searchingParrentId.equals(category.id)) { // the searched category itself was found
				stackWithCategoriesPath.push(category);
				return true;
			} else {
				if (category.children != null) {
					stackWithCategoriesPath.push(category);  // if the category has children - search recursively
					if (findCategoryRecursively(searchingParrentId, category.children, stackWithCategoriesPath)) {
						return true;  // if the category was found, return true;
					} else {
						stackWithCategoriesPath.pop();//if the category was not found, pop current entry and search in the next one
					}
				}
			}
		}

		return false;
	}


	public class IconStringJson {
	}


	/**
	 * Being a non-static inner class, an instance needs an enclosing Category. It writes the icon
	 * and selected_icon strings onto that Category through its setters and returns an IconJson
	 * that carries no data.
	 */
	public class IconJsonDesirilizerSerializer implements JsonDeserializer<IconJson> {

		@Override
		public IconJson deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {

			IconJson iconStringJson = new IconJson();
			JsonObject iconJsonJSONObject = json.getAsJsonObject();
			String iconUrl = iconJsonJSONObject.get("icon").getAsString();
			setImageUrl(iconUrl);
			String selectedIconUrl = iconJsonJSONObject.get("selected_icon").getAsString();
			setSelectedImageUrl(selectedIconUrl);

			return iconStringJson;
		}
	}

	/**
	 * Two categories are equal when their ids match, both nulls included; hashCode below uses the
	 * same id so hashed collections stay consistent.
	 */
	@Override
	public boolean equals(Object o) {
		if (this == o) return true;
		if (o == null || getClass() != o.getClass()) return false;

		Category category = (Category) o;

		if (id != null ? !id.equals(category.id) : category.id != null) return false;

		return true;
	}

	@Override
	public int hashCode() {
		int result = id != null ? id.hashCode() : 0;

		return result;
	}

	/**
	 * Ascending by nestingLevel, then by rank; equal pairs return 0, and Collections.sort is
	 * stable, so they keep their input order.
	 */
	public static class TreeComparator implements Comparator<Category> {

		@Override
		public int compare(Category lhs, Category rhs) {
			int categoryComparator = -1;
			if (lhs.nestingLevel < rhs.nestingLevel) {
				categoryComparator = -1;
			} else if (lhs.nestingLevel == rhs.nestingLevel) {
				categoryComparator = 0;
			} else {
				categoryComparator = 1;
			}

			if (categoryComparator == 0) {
				if (lhs.rank < rhs.rank) {
					categoryComparator = -1;
				} else if (lhs.rank == rhs.rank) {
					categoryComparator = 0;
				} else {
					categoryComparator = 1;
				}
			}

			return categoryComparator;
		}

		/**
		 * Reports no object as equal to this comparator, itself included.
		 */
		@Override
		public boolean equals(Object object) {
			return false;
		}
	}
}
