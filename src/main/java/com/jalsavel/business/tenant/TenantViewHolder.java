/*
 * Empty holder; the adapter attaches one to each newly inflated row.
 */
package com.jalsavel.business.tenant;

class TenantViewHolder {
}
